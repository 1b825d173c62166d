/*
 * Builds the navigation drawer panel. It shows the current airport's temperature, code, locality,
 * status, weather icon and background picture, and offers four options that each start an activity
 * and send an analytics event. Airport data is fetched on a background task through
 * VoosOnlineUtils.executar and applied to the views through a Handler that onCreate creates. The
 * host activity must implement NavigationDrawerCallbacks. It must call setUp, which stores the
 * DrawerLayout and ActionBarDrawerToggle, before lockDrawer, unlockDrawer or
 * onConfigurationChanged use them. Texts are re-applied from the message table each time the
 * fragment resumes.
 */
package br.gov.cyraren.android.voos.visao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.gov.cyraren.R;
import br.gov.cyraren.android.voos.AeroportoActivity;
import br.gov.cyraren.android.voos.ConfiguracaoActivity;
import br.gov.cyraren.android.voos.MeusVoosActivity;
import br.gov.cyraren.android.voos.SecaoGuiaActivity;
import br.gov.cyraren.android.voos.VoosOnlineAnalyticsApp;
import br.gov.cyraren.android.voos.modelo.Aeroporto;
import br.gov.cyraren.android.voos.negocio.Localizacao;
import br.gov.cyraren.android.voos.util.VoosOnlineTypeface;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;

import java.io.File;
import java.util.Hashtable;

public class NavigationDrawerFragment extends Fragment {

	/**
	 * Bundle key that onSaveInstanceState writes mCurrentSelectedPosition under and onCreate reads
	 * it back from.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";


	/**
	 * Set from the host activity in onAttach and cleared in onDetach, so selectItem only notifies
	 * the host while the fragment is attached.
	 */
	private NavigationDrawerCallbacks mCallbacks;

	/**
	 * Created in setUp and null until then.
	 */
	private ActionBarDrawerToggle mDrawerToggle;

	private DrawerLayout mDrawerLayout;

	/**
	 * The drawer's own view, looked up by id in setUp; every DrawerLayout open, close and state
	 * query targets it.
	 */
	private View mFragmentContainerView;

	private int mCurrentSelectedPosition = 0;

	/**
	 * Bound to the thread running onCreate; background airport loads post their view updates
	 * through it, so it must exist before any load finishes.
	 */
	private Handler handler;

	/**
	 * Scaled backgrounds keyed by "" + image URL, so a null URL becomes the key "null" and all
	 * airports without a URL share that one entry.
	 */
	private Hashtable<String, Bitmap> bitmapCache = new Hashtable<String, Bitmap>();

	/**
	 * Map returned by VoosOnlineUtils.setTextosRecursivamente and passed back into each later
	 * call.
	 */
	private Hashtable<View, String> mapa;

	public NavigationDrawerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After recreation the saved position replaces the default 0.
		if (savedInstanceState != null) {
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
		}

		// mCallbacks is already set by onAttach here, so the host is told the position, but
		// mDrawerLayout is still null, so closeDrawer does nothing.
		selectItem(mCurrentSelectedPosition);
		handler = new Handler();
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Enables onCreateOptionsMenu, which changes the action bar title while the drawer is
		// open.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

		VoosOnlineUtils.setTypefaceById(rootView, VoosOnlineTypeface.UBUNTU_BOLD.getTypeface(getActivity().getAssets()),
				R.id.siglaAeroporto);

		// Starts filling the panel asynchronously, so the view can be returned before the airport
		// data appears.
		carregarDadosDoAeroporto(rootView);

		Button botaoTrocaAeroporto = (Button) rootView.findViewById(R.id.botaoTrocaAeroporto);
		botaoTrocaAeroporto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intentLocalizacaoAeroporto = new Intent(getActivity(), AeroportoActivity.class);
				startActivity(intentLocalizacaoAeroporto.setAction(Intent.ACTION_VIEW));
				// The analytics event is sent after startActivity and any exception is only
				// logged, so a reporting failure cannot stop navigation; the three options below
				// follow the same pattern.
				try {
					((VoosOnlineAnalyticsApp) getActivity().getApplication()).enviarEvento("Opcoes", "Selecionar", "Trocar-Aeroporto");
				} catch (Exception e) {
					VoosOnlineUtils.log(e);
				}
			}

		});

		LinearLayout layoutMeusVoos = (LinearLayout) rootView.findViewById(R.id.opcaoMeusVoos);
		layoutMeusVoos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), MeusVoosActivity.class).setAction(Intent.ACTION_VIEW));
				try {
					((VoosOnlineAnalyticsApp) getActivity().getApplication()).enviarEvento("Opcoes", "Selecionar", "Meus-Voos");
				} catch (Exception e) {
					VoosOnlineUtils.log(e);
				}
			}
			
		});

		LinearLayout layoutGuiaPassageiro = (LinearLayout) rootView.findViewById(R.id.opcaoGuia);
		layoutGuiaPassageiro.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), SecaoGuiaActivity.class).setAction(Intent.ACTION_VIEW));
				try {
					((VoosOnlineAnalyticsApp) getActivity().getApplication()).enviarEvento("Opcoes", "Selecionar", "Guia-do-Passageiro");
				} catch (Exception e) {
					VoosOnlineUtils.log(e);
				}
			}
		});
		
		LinearLayout layoutConfiguracoes = (LinearLayout) rootView.findViewById(R.id.opcaoConfiguracoes);
		layoutConfiguracoes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), ConfiguracaoActivity.class).setAction(Intent.ACTION_VIEW));
				try {
					((VoosOnlineAnalyticsApp) getActivity().getApplication()).enviarEvento("Opcoes", "Selecionar", "Configuracoes");
				} catch (Exception e) {
					VoosOnlineUtils.log(e);
				}
			}
		});
		
		// Fills texts across the view tree from the current messages and keeps the returned map
		// for the refresh in onResume.
		mapa = VoosOnlineUtils.setTextosRecursivamente(rootView, mapa, VoosOnlineUtils.getMensagens());
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads the airport on every resume, so the panel shows whatever airport is current when
		// the fragment comes back.
		carregarDadosDoAeroporto();
		mapa = VoosOnlineUtils.setTextosRecursivamente(getView(), mapa, VoosOnlineUtils.getMensagens());
	}

	/**
	 * Public refresh for callers; it needs the view to exist, since getView() is null before
	 * onCreateView.
	 */
	public void carregarDadosDoAeroporto() {
		carregarDadosDoAeroporto(getView());
	}
	
	private void carregarDadosDoAeroporto(final View rootView) {
		VoosOnlineUtils.executar(new Runnable() {

			@Override
			public void run() {
				// Runs on the background task; when no airport is returned, nothing is posted and
				// the panel keeps its previous content.
				final Aeroporto a = Localizacao.getAeroportoAtual(true);

				if (a != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {

							TextView temperatura = (TextView) rootView.findViewById(R.id.temperaturaAeroporto);
							// An empty temperature clears the field; otherwise a degree sign and C
							// are appended, so "25" shows as "25ºC".
							if (VoosOnlineUtils.isNullOrEmpty(a.getTemperatura())) {
								temperatura.setText("");
							} else {
								temperatura.setText(a.getTemperatura() + "\u00baC");
							}						
							

							TextView sigla = (TextView) rootView.findViewById(R.id.siglaAeroporto);
							sigla.setText(a.getSigla());

							TextView local = (TextView) rootView.findViewById(R.id.localAeroporto);
							local.setText(a.getNomeLocalidade());

							TextView situacao = (TextView) rootView.findViewById(R.id.situacaoAeroporto);
							situacao.setText(a.getSituacao());
							
							ImageView icone = (ImageView) rootView.findViewById(R.id.iconeClima);							
							// A blank weather value hides the icon with INVISIBLE, which keeps its
							// space in the layout.
							if (VoosOnlineUtils.isNullOrEmptyOrBlank(a.getClima())) {
								icone.setVisibility(View.INVISIBLE);								
							} else {
								icone.setImageResource(VoosOnlineUtils.getDrawableIdParaSituacaoClimatica(a.getClima()));
								icone.setVisibility(View.VISIBLE);
							}

							
							final ImageView bgAeroporto = (ImageView) rootView.findViewById(R.id.imagemBgAeroporto);
							// Only a cache miss on an already measured view builds the background
							// at once. A cache hit, or a height still at 0, takes the delayed
							// path, and montarBgAeroporto then applies the cached bitmap or builds
							// it.
							Bitmap imagemFinal = bitmapCache.get("" + a.getUrlImagem());
							if (imagemFinal == null && bgAeroporto.getHeight() > 0) {
								montarBgAeroporto(a, bgAeroporto);
							} else {
								// Aguarda o layout definir a altura da imagem antes de montar o fundo
								handler.postDelayed(new Runnable() {
									
									@Override
									public void run() {
										montarBgAeroporto(a, bgAeroporto);		
									}
								}, 500);
							}
							
							
							
						}

						
					});
				}
			}
		});
	}

	/**
	 * Builds the background at the view's height and caches it per image URL. It does nothing
	 * while the height is 0 or once the fragment has left its activity, and leaves the current
	 * image when decoding fails.
	 */
	final void montarBgAeroporto(Aeroporto a, ImageView bgAeroporto) {
		Bitmap imagemFinal = bitmapCache.get("" + a.getUrlImagem());
		// Checking isAdded keeps getActivity and getResources from being used after the fragment
		// has left its activity.
		if (imagemFinal == null && bgAeroporto.getHeight() > 0 && isAdded()) {
			// The downloaded picture is looked up in the app-private "aero" directory under code
			// and id joined by an underscore, so code ABC and id 12 give the file ABC_12.
			File arquivo = new File(getActivity().getApplicationContext().getDir("aero",
					Context.MODE_PRIVATE), a.getSigla() + "_" + a.getIdAeroporto());
			// The downloaded file is used only when the airport has a URL and the file exists;
			// otherwise the bundled default picture is decoded.
			if (!VoosOnlineUtils.isNullOrEmptyOrBlank(a.getUrlImagem()) && arquivo.exists()) {							

				if (arquivo.exists()) {
					Bitmap imagem = VoosOnlineUtils.decodeSampledBitmapFromFile(arquivo.getAbsolutePath(),
							bgAeroporto.getWidth(), bgAeroporto.getHeight());
					if (imagem != null) {
						// Scales to the view's height and keeps the aspect ratio: a view 300 high
						// and a decoded 600x400 image give ratio 0.75 and width 450; the int cast
						// truncates fractions.
						double dstHeight = bgAeroporto.getHeight();
						double razao = dstHeight / imagem.getHeight();
						double dstWidth = imagem.getWidth() * razao;
						imagemFinal = Bitmap.createScaledBitmap(imagem, (int) dstWidth, (int) dstHeight, true);
						bitmapCache.put("" + a.getUrlImagem(), imagemFinal);
					}
				}
			} else {
				// The default picture is cached under the same URL key, so while this fragment
				// lives, a file that appears later for that URL does not replace it.
				Bitmap imagem = VoosOnlineUtils.decodeSampledBitmapFromResource(getResources(),
						R.drawable.aeroporto_padrao, bgAeroporto.getWidth(), bgAeroporto.getHeight());
				if (imagem != null) {
					double dstHeight = bgAeroporto.getHeight();
					double razao = dstHeight / imagem.getHeight();
					double dstWidth = imagem.getWidth() * razao;
					imagemFinal = Bitmap.createScaledBitmap(imagem, (int) dstWidth, (int) dstHeight, true);
					bitmapCache.put("" + a.getUrlImagem(), imagemFinal);
				}
			}
		}
		if (imagemFinal != null) {
			bgAeroporto.setImageBitmap(imagemFinal);
		}
	}

	public boolean isDrawerOpen() {
		// False until setUp has stored the DrawerLayout.
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar, boolean upEnabled) {
		// Needs the activity's layout already inflated, because the drawer view is found by id in
		// the activity.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar, R.string.app_name,
				R.string.app_name) {

			@Override
			public boolean onOptionsItemSelected(MenuItem item) {

				if (isAdded()) {
					if (isDrawerOpen()) {
						return super.onOptionsItemSelected(item);
					} else {
						return onOptionsItemSelected(item);
					}
				}

				return onOptionsItemSelected(item);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				// Returns early after detach, when getActivity would be null; otherwise
				// invalidating the menu makes onCreateOptionsMenu run again and update the title
				// for the new drawer state.
				if (!isAdded()) {
					return;
				}

				getActivity().supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				if (!isAdded()) {
					return;
				}

				getActivity().supportInvalidateOptionsMenu();

			}

		};

		// With upEnabled the drawer indicator is hidden and the navigation button acts as Back;
		// otherwise the click listener is cleared.
		mDrawerToggle.setDrawerIndicatorEnabled(!upEnabled);
		
		if (upEnabled) {
			mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
		} else {
			mDrawerToggle.setToolbarNavigationClickListener(null);
		}


		// syncState is posted so it runs after the current layout pass, matching the indicator to
		// the drawer's open or closed state.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});
		
		// Registers the toggle so its open and close callbacks and the indicator follow the
		// drawer.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Stores the position, closes the drawer once setUp has run, and notifies the host only while
	 * attached.
	 */
	private void selectItem(int position) {
		mCurrentSelectedPosition = position;
		closeDrawer();
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(position);
		}
	}

	public void closeDrawer() {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Rethrows with a message naming the interface the host activity must implement.
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lets the toggle update its indicator after a configuration change; this depends on setUp
		// having created it.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only while the drawer is open is the title switched to the airport's short name.
		if (mDrawerLayout != null && isDrawerOpen()) {
			showGlobalContextActionBar();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The toggle is consulted only while the drawer is open; otherwise the item goes to
		// default fragment handling.
		if (isDrawerOpen()) {
			if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	private void showGlobalContextActionBar() {
		// The action bar and activity are captured on the calling thread, before the background
		// task runs, and the posted title update uses them.
		final ActionBar actionBar = getActionBar();
		final Activity activity = getActivity();
		VoosOnlineUtils.executar(new Runnable() {

			@Override
			public void run() {
				Aeroporto a = Localizacao.getAeroportoAtual(true);							
				if (a != null) {
					final String nomeAeroporto = a.getNomeReduzido();
					handler.post(new Runnable() {

						@Override
						public void run() {
							actionBar.setTitle(VoosOnlineUtils.makeTypefacedText(nomeAeroporto,
									VoosOnlineTypeface.UBUNTU, activity.getAssets()));
						}
					});
				}			

			}
		});
	}

	private ActionBar getActionBar() {
		// Requires the host to be an ActionBarActivity; any other host throws ClassCastException
		// here.
		return ((ActionBarActivity) getActivity()).getSupportActionBar();
	}

	public static interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	public void lockDrawer(boolean closed) {
		// true locks the drawer closed and false locks it open; unlockDrawer restores swiping.
		// Both need setUp to have stored mDrawerLayout.
		mDrawerLayout.setDrawerLockMode(closed ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_LOCKED_OPEN);
	}

	public void unlockDrawer() {
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}
	
}
