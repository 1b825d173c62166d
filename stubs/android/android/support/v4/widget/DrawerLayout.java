// Stand-in for android.support.v4.widget.DrawerLayout: a FrameLayout whose children with
// layout_gravity start/end (or left/right) are drawers, hidden until opened and then shown over
// the content.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class DrawerLayout extends FrameLayout {

	public static final int LOCK_MODE_UNLOCKED = 0;
	public static final int LOCK_MODE_LOCKED_CLOSED = 1;
	public static final int LOCK_MODE_LOCKED_OPEN = 2;

	/** Hears the drawers open and close. */
	public interface DrawerListener {
		void onDrawerOpened(View drawerView);

		void onDrawerClosed(View drawerView);
	}

	private static final int COR_FUNDO = 0x99000000;

	private final ArrayList<View> abertas = new ArrayList<View>();
	private final Paint pinturaFundo = new Paint();
	private int modoTrava = LOCK_MODE_UNLOCKED;
	private DrawerListener ouvinte;
	private Drawable sombra;
	private int ladoSombra;

	public DrawerLayout(Context context) {
		this(context, null);
	}

	public DrawerLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		pinturaFundo.setColor(COR_FUNDO);
		// Drawers are drawn (and touched) above the content.
		setChildrenDrawingOrderEnabled(true);
	}

	public boolean isDrawerOpen(View drawer) {
		return abertas.contains(drawer);
	}

	public boolean isDrawerOpen(int gravity) {
		View gaveta = acharGaveta(gravity);
		return gaveta != null && isDrawerOpen(gaveta);
	}

	public void openDrawer(View drawer) {
		// Locked drawers ignore openDrawer and closeDrawer here; in the support library, locks
		// only stop the user, and these calls still work.
		if (modoTrava != LOCK_MODE_LOCKED_CLOSED) {
			abrir(drawer);
		}
	}

	public void openDrawer(int gravity) {
		openDrawer(gavetaObrigatoria(gravity));
	}

	public void closeDrawer(View drawer) {
		if (modoTrava != LOCK_MODE_LOCKED_OPEN) {
			fechar(drawer);
		}
	}

	public void closeDrawer(int gravity) {
		closeDrawer(gavetaObrigatoria(gravity));
	}

	/** Locks every drawer: LOCKED_CLOSED closes them, LOCKED_OPEN opens them, UNLOCKED frees them. */
	public void setDrawerLockMode(int lockMode) {
		modoTrava = lockMode;
		for (int i = 0; i < getChildCount(); i++) {
			View filho = getChildAt(i);
			if (ehGaveta(filho)) {
				if (lockMode == LOCK_MODE_LOCKED_CLOSED) {
					fechar(filho);
				} else if (lockMode == LOCK_MODE_LOCKED_OPEN) {
					abrir(filho);
				}
			}
		}
	}

	public int getDrawerLockMode(int edgeGravity) {
		// The gravity is ignored, since one mode covers every drawer; the support library keeps a
		// mode for each edge.
		return modoTrava;
	}

	public void setDrawerListener(DrawerListener listener) {
		ouvinte = listener;
	}

	/** The shadow drawn beside the drawer of that gravity while it is open. */
	public void setDrawerShadow(int resId, int gravity) {
		sombra = getContext().getDrawable(resId);
		ladoSombra = ladoAbsoluto(gravity);
		invalidate();
	}

	// ---- Drawers ----

	private int ladoAbsoluto(int gravity) {
		return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
	}

	private int ladoDaGaveta(View filho) {
		ViewGroup.LayoutParams lp = filho.getLayoutParams();
		if (!(lp instanceof FrameLayout.LayoutParams)) {
			return 0;
		}
		int gravidade = ((FrameLayout.LayoutParams) lp).gravity;
		if (gravidade == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
			return 0;
		}
		int lado = ladoAbsoluto(gravidade);
		return lado == Gravity.LEFT || lado == Gravity.RIGHT ? lado : 0;
	}

	private boolean ehGaveta(View filho) {
		return ladoDaGaveta(filho) != 0;
	}

	private View acharGaveta(int gravity) {
		int lado = ladoAbsoluto(gravity);
		for (int i = 0; i < getChildCount(); i++) {
			View filho = getChildAt(i);
			if (ladoDaGaveta(filho) == lado) {
				return filho;
			}
		}
		return null;
	}

	private View gavetaObrigatoria(int gravity) {
		View gaveta = acharGaveta(gravity);
		if (gaveta == null) {
			throw new IllegalArgumentException("No drawer view found with gravity " + Gravity.toString(gravity));
		}
		return gaveta;
	}

	/**
	 * Opening is instant, with no slide animation; the support library animates the drawer and
	 * calls onDrawerOpened once it settles.
	 */
	private void abrir(View gaveta) {
		if (abertas.contains(gaveta)) {
			return;
		}
		abertas.add(gaveta);
		gaveta.setVisibility(VISIBLE);
		invalidate();
		if (ouvinte != null) {
			ouvinte.onDrawerOpened(gaveta);
		}
	}

	private void fechar(View gaveta) {
		if (!abertas.remove(gaveta)) {
			return;
		}
		gaveta.setVisibility(INVISIBLE);
		invalidate();
		if (ouvinte != null) {
			ouvinte.onDrawerClosed(gaveta);
		}
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		if (ehGaveta(child)) {
			// Touches on a drawer never reach the content beneath it.
			child.setClickable(true);
			if (modoTrava == LOCK_MODE_LOCKED_OPEN) {
				abrir(child);
			} else if (!abertas.contains(child)) {
				child.setVisibility(INVISIBLE);
			}
		}
	}

	@Override
	public void onViewRemoved(View child) {
		super.onViewRemoved(child);
		abertas.remove(child);
	}

	// ---- Drawing: content first, then the scrim, each open drawer and its shadow ----

	@Override
	protected int getChildDrawingOrder(int childCount, int drawingPosition) {
		int posicao = 0;
		for (int passo = 0; passo < 2; passo++) {
			for (int i = 0; i < childCount; i++) {
				if (ehGaveta(getChildAt(i)) == (passo == 1)) {
					if (posicao == drawingPosition) {
						return i;
					}
					posicao++;
				}
			}
		}
		return drawingPosition;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean aberta = abertas.contains(child);
		if (aberta) {
			// The scrim takes no touches, so a tap on it does not close the drawer and no edge
			// swipe opens one, unlike the support library.
			canvas.drawRect(0, 0, getWidth(), getHeight(), pinturaFundo);
		}
		boolean resultado = super.drawChild(canvas, child, drawingTime);
		if (aberta && sombra != null && ladoDaGaveta(child) == ladoSombra) {
			int largura = sombra.getIntrinsicWidth() > 0 ? sombra.getIntrinsicWidth()
					: (int) (8 * getResources().getDisplayMetrics().density);
			if (ladoSombra == Gravity.LEFT) {
				sombra.setBounds(child.getRight(), child.getTop(), child.getRight() + largura, child.getBottom());
			} else {
				sombra.setBounds(child.getLeft() - largura, child.getTop(), child.getLeft(), child.getBottom());
			}
			sombra.draw(canvas);
		}
		return resultado;
	}
}
