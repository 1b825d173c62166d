// Stand-in for android.support.v4.widget.SwipeRefreshLayout: holds one scrolling child; pulling
// it down while it is at its top starts a refresh, and a round indicator shows at the top centre
// while refreshing.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener ouvinte;
	private boolean atualizando;

	private final float densidade;
	/** How far (64dp) the content must be pulled for a refresh. */
	private final float distanciaMinima;
	private final int toqueMinimo;
	private float yInicial;
	/** The current gesture began with the content at its top and may become a pull. */
	private boolean gestoValido;
	private boolean puxando;
	private float puxado;

	private final Paint pinturaCirculo = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pinturaArco = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF retanguloArco = new RectF();

	public SwipeRefreshLayout(Context context) {
		this(context, null);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		densidade = getResources().getDisplayMetrics().density;
		distanciaMinima = 64 * densidade;
		toqueMinimo = ViewConfiguration.get(context).getScaledTouchSlop();
		pinturaCirculo.setColor(0xFFFAFAFA);
		pinturaCirculo.setShadowLayer(2 * densidade, 0, densidade, 0x40000000);
		pinturaArco.setColor(0xFF2196F3);
		pinturaArco.setStyle(Paint.Style.STROKE);
		pinturaArco.setStrokeWidth(3 * densidade);
		setWillNotDraw(false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		ouvinte = listener;
	}

	/** Shows or hides the indicator; it does not call the listener. */
	public void setRefreshing(boolean refreshing) {
		if (atualizando != refreshing) {
			atualizando = refreshing;
			invalidate();
		}
	}

	public boolean isRefreshing() {
		return atualizando;
	}

	private boolean conteudoPodeSubir() {
		View conteudo = getChildCount() > 0 ? getChildAt(0) : null;
		return conteudo != null && conteudo.canScrollVertically(-1);
	}

	// ---- Touch ----

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			iniciarGesto(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			acompanhar(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			terminarGesto();
			break;
		default:
			break;
		}
		return puxando;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The content did not take the touch: follow it from here.
			iniciarGesto(ev);
			return gestoValido;
		case MotionEvent.ACTION_MOVE:
			acompanhar(ev);
			return gestoValido;
		case MotionEvent.ACTION_UP:
			boolean disparar = puxando && ev.getY() - yInicial > distanciaMinima && !atualizando;
			terminarGesto();
			if (disparar) {
				setRefreshing(true);
				if (ouvinte != null) {
					ouvinte.onRefresh();
				}
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			terminarGesto();
			return true;
		default:
			return gestoValido;
		}
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		// A list at its top asks this even when pulled down; the pull stays ours.
		if (disallowIntercept && gestoValido && !conteudoPodeSubir()) {
			return;
		}
		super.requestDisallowInterceptTouchEvent(disallowIntercept);
	}

	private void iniciarGesto(MotionEvent ev) {
		yInicial = ev.getY();
		puxando = false;
		puxado = 0;
		gestoValido = isEnabled() && !atualizando && !conteudoPodeSubir();
	}

	private void acompanhar(MotionEvent ev) {
		if (!gestoValido) {
			return;
		}
		float distancia = ev.getY() - yInicial;
		if (!puxando && distancia > toqueMinimo) {
			puxando = true;
		}
		if (puxando) {
			puxado = Math.max(0, distancia);
			invalidate();
		}
	}

	private void terminarGesto() {
		gestoValido = false;
		puxando = false;
		puxado = 0;
		invalidate();
	}

	// ---- Indicator ----

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		float progresso = atualizando ? 1f : puxando ? Math.min(1f, puxado / distanciaMinima) : 0f;
		if (progresso <= 0) {
			return;
		}
		float raio = 20 * densidade;
		float cx = getWidth() / 2f;
		float cy = progresso * (2 * raio + 16 * densidade) - raio;
		canvas.drawCircle(cx, cy, raio, pinturaCirculo);
		float r = raio * 0.55f;
		retanguloArco.set(cx - r, cy - r, cx + r, cy + r);
		// This arc stays still, unlike the support library, whose indicator spins while
		// refreshing.
		canvas.drawArc(retanguloArco, -90, 300 * progresso, false, pinturaArco);
	}
}
