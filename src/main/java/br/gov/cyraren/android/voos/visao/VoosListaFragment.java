/*
 * Shows the flights of the current airport, departures or arrivals, as a list of cards, and lets
 * the user search them. onCreateView, the toggle buttons, pull-to-refresh, the search box and
 * onResume all go through atualizarVoos. atualizarVoos runs the REST query on a background
 * runnable and posts the result to the UI thread, where configurarAdapter sorts the flights and
 * builds the list. Each call takes a new search id, and any older query that is still pending or
 * returning is dropped. A handler loop updates the "updated N minutes ago" label while the
 * fragment is resumed. Clicking a card loads that flight's details and opens VoosDetalhesFragment.
 */
package br.gov.cyraren.android.voos.visao;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.gov.cyraren.R;
import br.gov.cyraren.android.voos.AeroportoActivity;
import br.gov.cyraren.android.voos.VoosActivity;
import br.gov.cyraren.android.voos.VoosOnlineAnalyticsApp;
import br.gov.cyraren.android.voos.modelo.Aeroporto;
import br.gov.cyraren.android.voos.modelo.CompanhiaAerea;
import br.gov.cyraren.android.voos.negocio.Localizacao;
import br.gov.cyraren.android.voos.negocio.NegocioFacade;
import br.gov.cyraren.android.voos.persistencia.PersistenceManager.PersistenciaException;
import br.gov.cyraren.android.voos.rest.RestException;
import br.gov.cyraren.android.voos.rest.VoosOnlineRestFacade;
import br.gov.cyraren.android.voos.rest.dominio.RespostaDetalhesDoVoo;
import br.gov.cyraren.android.voos.rest.dominio.RespostaVoos;
import br.gov.cyraren.android.voos.rest.dominio.RespostaVoos.Voo;
import br.gov.cyraren.android.voos.util.VoosOnlineTypeface;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * All fields are touched from the UI thread, and several of them are also touched from the
 * background runnables in atualizarVoos. The id counter and the search map are the only fields
 * built for concurrent use.
 */
public class VoosListaFragment extends Fragment {
	/**
	 * A typed query waits this long before it runs. A newer keystroke in that window raises the
	 * search id, and the older query then does nothing.
	 */
	private static final long TYPING_WAIT_DELAY = 1000;	// in millis

	/**
	 * Holds the airport id of the last airport-bound query, or null after a numeric search.
	 * onResume compares it with the current airport to decide whether the list is out of date.
	 */
	String aeroAtual;
	/**
	 * Loaded once in onCreateView and passed to every REST call. It stays null if reading it from
	 * storage fails.
	 */
	String idRegistroUsuario;
	
    private SearchView searchView;
    
    /**
     * True for departures and false for arrivals. It picks the sort key, the time and city each
     * card shows, and the two direction flags sent to the search.
     */
    boolean embarque = true;
    /**
     * Set when a flight's details are opened, so that onResume reloads the list on return. Each
     * query that actually runs clears it.
     */
    boolean atualizar;
    /**
     * True between onResume and onPause. The minute-label loop only reschedules itself while this
     * is set.
     */
    boolean visivel;
    /**
     * Whether finished flights are listed under the placeholder row. It is reset to false on a new
     * view and on every change to the search text.
     */
    boolean mostraFinalizados;
    ViewGroup layoutOpcoesVoo;
    ViewGroup layoutListaVazia;
    TextView atualizadoEm;
    TextView semResultados;
    /**
     * Time in milliseconds of the last successful load. It feeds the minute label and the
     * 60-second staleness check in onResume.
     */
    long ultimaAtualizacao;
    /**
     * Current search text, null until the user types. A blank value means an airport-wide listing,
     * and a non-blank one changes how montarCard fills the time field.
     */
    String textoAtual;
    /**
     * Language in use at the last query. onResume reloads when the current language differs.
     */
    String ultimoIdiomaConsulta;
    
    /**
     * Caches keyed by airline or airport code, filled lazily by montarCard.
     */
    HashMap<String,CompanhiaAerea> cias = new HashMap<String,CompanhiaAerea>();
    HashMap<String,Aeroporto> aeroportos = new HashMap<String,Aeroporto>();
    
	/**
	 * Counter and map used together by atualizarVoos. Only the runnable whose id still equals the
	 * counter's value may update the list.
	 */
	final AtomicLong searchIdGenerator = new AtomicLong();
	final ConcurrentHashMap<Long, String> searches = new ConcurrentHashMap<Long, String>();
	
	/**
	 * Finished flights split off by the last configurarAdapter call that found any. The
	 * placeholder click adds them to the list or removes them from it.
	 */
	List<Voo> voosFinalizados;

	/**
	 * Returned by setTextosRecursivamente and passed back into it on each call, both here and in
	 * onResume.
	 */
	private Hashtable<View, String> mapa;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_voos, container, false);
        final ListView listView = (ListView) rootView.findViewById(R.id.lista_voos);
        final Handler handler = new Handler();
        
        VoosOnlineUtils.setTypefaceById(rootView, VoosOnlineTypeface.UBUNTU_MEDIUM.getTypeface(this.getActivity().getAssets()),
        		R.id.botao_embarque, R.id.botao_desembarque);
        VoosOnlineUtils.setTypefaceById(rootView, VoosOnlineTypeface.UBUNTU.getTypeface(this.getActivity().getAssets()),
        		R.id.atualizadoEm);
        VoosOnlineUtils.setTypefaceById(rootView, VoosOnlineTypeface.UBUNTU_BOLD.getTypeface(this.getActivity().getAssets()),
        		R.id.textoSemVoos);
        
        layoutListaVazia = (ViewGroup) rootView.findViewById(R.id.layoutListaVazia);
        
        // The empty-list view offers a jump to airport selection. An exception while sending the
        // analytics event is logged and does not stop the navigation.
        Button botaoTrocaAeroporto = (Button)layoutListaVazia.findViewById(R.id.botaoTrocaAeroporto);
        botaoTrocaAeroporto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), AeroportoActivity.class).setAction(Intent.ACTION_VIEW));
				try{
					VoosOnlineAnalyticsApp application = (VoosOnlineAnalyticsApp) getActivity().getApplication();
					application.enviarEvento("Opcoes", "Selecionar", "Trocar-Aeroporto");
				} catch (Exception e2) {
					VoosOnlineUtils.log(e2);
				}
			}
		});
        
        final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        
        // The list and the empty view both stay hidden until the first result arrives.
        // configurarAdapter then makes one of them visible, while the swipe spinner shows that
        // loading is under way.
        listView.setVisibility(View.GONE);
        layoutListaVazia.setVisibility(View.INVISIBLE);
        
        swipeLayout.setRefreshing(true);
        
        // A manual pull reloads at once, with no typing delay.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	atualizarVoos(inflater, listView, handler, swipeLayout, 0);
            }
        });
        
        // Read before the first query is queued, so that query can send the id. A storage failure
        // is only logged.
        try {
			idRegistroUsuario = NegocioFacade.recuperarIdRegistroUsuario();
		} catch (PersistenciaException e) {
			VoosOnlineUtils.log(e);
		}
        
        // First load, with zero delay.
        atualizarVoos(inflater, listView, handler, swipeLayout, 0);

        layoutOpcoesVoo = (ViewGroup) rootView.findViewById(R.id.opcoes_voo);
        final CheckedTextView botaoEmbarque = (CheckedTextView) rootView.findViewById(R.id.botao_embarque);
        final CheckedTextView botaoDesembarque = (CheckedTextView) rootView.findViewById(R.id.botao_desembarque);
        
        // Both toggle buttons follow the same steps: set the direction, sync the two check marks,
        // show the spinner and reload. An exception while sending the analytics event, for example
        // with no current airport, is logged and ignored.
        botaoEmbarque.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				embarque = true;
				botaoEmbarque.setChecked(embarque);
				botaoDesembarque.setChecked(!embarque);
				swipeLayout.setRefreshing(true);
				atualizarVoos(inflater, listView, handler, swipeLayout, 0);
				try{
					VoosOnlineAnalyticsApp application = (VoosOnlineAnalyticsApp) getActivity().getApplication();
					application.enviarEvento(Localizacao.getAeroportoAtual(false).getSigla(), "Lista-de-Voos", "Embarque");
				} catch (Exception e2) {
					VoosOnlineUtils.log(e2);
				}
			}
		});
        
        botaoDesembarque.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				embarque = false;
				botaoEmbarque.setChecked(embarque);
				botaoDesembarque.setChecked(!embarque);
				swipeLayout.setRefreshing(true);
				atualizarVoos(inflater, listView, handler, swipeLayout, 0);
				try{
					VoosOnlineAnalyticsApp application = (VoosOnlineAnalyticsApp) getActivity().getApplication();
					application.enviarEvento(Localizacao.getAeroportoAtual(false).getSigla(), "Lista-de-Voos", "Desembarque");
				} catch (Exception e2) {
					VoosOnlineUtils.log(e2);
				}
			}
		});
        
        // Applies the localized texts to the view tree. onResume does this again so that a
        // language change shows up.
        mapa = VoosOnlineUtils.setTextosRecursivamente(rootView, mapa, VoosOnlineUtils.getMensagens());
        atualizadoEm = (TextView) rootView.findViewById(R.id.atualizadoEm);
        semResultados = (TextView) rootView.findViewById(R.id.textoSemVoos);
        // with no current airport yet, the activity has sent the user to pick one
        Aeroporto aeroportoAtual = Localizacao.getAeroportoAtual(false);
        // The no-results text names the current airport, so it is only filled in when one exists.
        if (aeroportoAtual != null)
        	semResultados.setText(MessageFormat.format(VoosOnlineUtils.getTexto("LISTA_VOOS_PESQUISA_SEM_RESULTADOS"), aeroportoAtual.getNomeReduzido()));
        // Starts the minute label at the "just updated" state until a real load replaces the
        // timestamp.
        ultimaAtualizacao = System.currentTimeMillis();
        atualizarMinutos(0);
        
        mostraFinalizados = false;
        
        return rootView;
    }
    
	/**
	 * Sorts the flights, moves the finished ones behind a placeholder row, and binds the list to
	 * an adapter. An empty or null list shows the empty view instead. It runs on the UI thread
	 * from the posts in atualizarVoos.
	 */
	private void configurarAdapter(final LayoutInflater inflater, final ListView listView, final Handler handler, List<Voo> voos) {
		if (!VoosOnlineUtils.isNullOrEmpty(voos)) {
			// Finished flights sort after all others, and each group is ordered by its UTC
			// boarding or arrival time, depending on embarque. For example, boarding times 1000
			// and 400 give 600, so the first flight goes after the second.
			Collections.sort(voos, new Comparator<Voo>() {
				@Override
				public int compare(Voo lhs, Voo rhs) {
					String situacaoLhs = lhs.getSituacaoDoVoo();
					String situacaoRhs = rhs.getSituacaoDoVoo();
					
					if (situacaoLhs.equalsIgnoreCase("finalizado") && !situacaoRhs.equalsIgnoreCase("finalizado")) {
						return 1;
					} else if (!situacaoLhs.equalsIgnoreCase("finalizado") && situacaoRhs.equalsIgnoreCase("finalizado")){
						return -1;
					}
					
					return (int) (embarque ? lhs.getHorarioDeEmbarqueUTC() - rhs.getHorarioDeEmbarqueUTC() : lhs.getHorarioDeDesembarqueUTC() - rhs.getHorarioDeDesembarqueUTC());
				};
			});

			boolean encontrouFinalizado = false;

			ListIterator<Voo> it = voos.listIterator();

			// Scans for the first finished flight, which after the sort begins the finished tail.
			// The loop runs at least once, so it relies on the non-empty check above.
			do {
				Voo v = it.next();
				if (v.getSituacaoDoVoo().equalsIgnoreCase("finalizado")) {
					// Steps back so the placeholder goes in front of the finished flight. For
					// example, [A, B, F1, F2] becomes [A, B, P, F1, F2], with the cursor just
					// after P.
					it.previous();
					Voo placeholder = new Voo();
					it.add(placeholder);
					encontrouFinalizado = true;
					break;
				}
			} while (it.hasNext());

			// Everything after the placeholder is kept in voosFinalizados, and removed from the list
			// when finished flights are hidden. Removal goes through the iterator, so the traversal
			// stays valid.
			if (encontrouFinalizado) {
				// Continuing that example, F1 and F2 are saved. When finished flights are hidden,
				// the list left in the adapter is [A, B, P]. With no finished flight, no
				// placeholder is added and voosFinalizados keeps its earlier value.
				List<Voo> finalizados = new ArrayList<Voo>();
				while (it.hasNext()) {
					finalizados.add(it.next());
					if (!mostraFinalizados)
						it.remove();
				}
				this.voosFinalizados = finalizados;
			}
			
			layoutListaVazia.setVisibility(View.INVISIBLE);
        	listView.setVisibility(View.VISIBLE);
        	// The adapter wraps the voos list itself, so the placeholder click's removeAll and
        	// addAll change what the list shows.
        	listView.setAdapter(new ArrayAdapter<Voo>(VoosOnlineUtils.getContextSafely(getActivity()), R.layout.item_voo, voos) {
				@Override
				public View getView(final int position, View convertView, ViewGroup parent) {
					final Voo voo = getItem(position);
					View view;
					
					if (convertView == null) {
						// The placeholder Voo built above is recognised by its id.
						if (voo.getId().equals(Voo.PLACEHOLDER_ID)) { // placeholder
							view = gerarPlaceholder(inflater, parent);
					    	montarPlaceholder(view);
						} else { // card de voo
							view = gerarCard(inflater, parent);
							montarCard(handler, position, voo, view);
						}
				    } else {
				    	if (convertView.findViewById(R.id.botaoPlaceholder) == null) {
				    		if (voo.getId().equals(Voo.PLACEHOLDER_ID)) {
				    			view = gerarPlaceholder(inflater, parent);
						    	montarPlaceholder(view);
				    		} else {
					    		view = convertView;
					    		montarCard(handler, position, voo, view);
				    		}
				    	} else { // placeholder
				    		if (voo.getId().equals(Voo.PLACEHOLDER_ID)) {
				    			view = convertView;
				    			montarPlaceholder(view);
					    	} else { // card de voo
								view = gerarCard(inflater, parent);
								montarCard(handler, position, voo, view);
							}
				    	}
				    }
					
					return view;
				}

				// Label and icon follow mostraFinalizados. Clicking toggles the flag and either
				// removes the saved finished flights or appends them after the placeholder, which
				// is last while they are hidden.
				private void montarPlaceholder(View view) {
					final TextView textoPlaceholder = (TextView) view.findViewById(R.id.textoPlaceholder);
					final ImageButton botaoPlaceholder = (ImageButton) view.findViewById(R.id.botaoPlaceholder);
					
					if (mostraFinalizados) {
						textoPlaceholder.setText(VoosOnlineUtils.getTexto("LISTA_VOOS_PESQUISA_OCULTAR_FINALIZADOS"));
						botaoPlaceholder.setImageResource(R.drawable.icone_ocultar_voos);
					} else {
						textoPlaceholder.setText(VoosOnlineUtils.getTexto("LISTA_VOOS_PESQUISA_MOSTRAR_FINALIZADOS"));
						botaoPlaceholder.setImageResource(R.drawable.icone_mostrar_voos);
					}
					
					ViewGroup placeholder = (ViewGroup) view.findViewById(R.id.placeholder);
					
					VoosOnlineUtils.setClickListenerRecursivamente(placeholder, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (mostraFinalizados) {
								mostraFinalizados = false;
								textoPlaceholder.setText(VoosOnlineUtils.getTexto("LISTA_VOOS_PESQUISA_OCULTAR_FINALIZADOS"));
								botaoPlaceholder.setImageResource(R.drawable.icone_aviao);
								voos.removeAll(voosFinalizados);
							} else {
								mostraFinalizados = true;
								textoPlaceholder.setText(VoosOnlineUtils.getTexto("LISTA_VOOS_PESQUISA_MOSTRAR_FINALIZADOS"));
								botaoPlaceholder.setImageResource(R.drawable.icone_aviao);
								voos.addAll(voosFinalizados);
							}
							// The list then rebinds its rows. montarPlaceholder runs again and
							// sets the label and icon from the new flag, replacing the values set
							// in the click above.
							notifyDataSetChanged();
						}
					});
				}

				// Fills a card from the flight and the looked-up airports and airline. The final
				// copies o, d and c let the click runnable hand them to the details screen.
				private void montarCard(final Handler handler, final int position, final Voo voo, View view) {
					final Aeroporto o;
					// Airports and airlines are cached by code for the fragment's lifetime, so
					// each code is read from storage at most once. If a lookup fails, the log
					// records it and an empty one stands in for this card.
					Aeroporto origem = aeroportos.get(voo.getAeroportoDeOrigem());
					if (origem == null) {
						try {
							origem = NegocioFacade.recuperarAeroportoPorSigla(voo.getAeroportoDeOrigem());
							aeroportos.put(voo.getAeroportoDeOrigem(), origem);
						} catch (PersistenciaException e) {
							VoosOnlineUtils.log(e);
							origem = new Aeroporto();
						}
					}
					o = origem;
					final Aeroporto d;
					Aeroporto destino = aeroportos.get(voo.getAeroportoDeDestino());
					
					if (destino == null) {
						try {
							destino = NegocioFacade.recuperarAeroportoPorSigla(voo.getAeroportoDeDestino());
							aeroportos.put(voo.getAeroportoDeDestino(), destino);
						} catch (PersistenciaException e) {
							VoosOnlineUtils.log(e);
							destino = new Aeroporto();
						}
					}
					
					d = destino;
					
					CompanhiaAerea cia = cias.get(voo.getCompanhiaAerea());
						
					if (cia == null) {
						try {
							cia = NegocioFacade.recuperarCompanhiaPorSigla(voo.getCompanhiaAerea());
							cias.put(voo.getCompanhiaAerea(), cia);
						} catch (PersistenciaException e) {
							VoosOnlineUtils.log(e);
							cia = new CompanhiaAerea();
						}
					}
					
					final CompanhiaAerea c = cia;
					
					TextView nomeCia = (TextView) view.findViewById(R.id.nome_cia);
					nomeCia.setText(cia.getNome());
					// a reused card may still show another airline's logo
					nomeCia.setVisibility(View.VISIBLE);
					view.findViewById(R.id.logo_cia).setVisibility(View.GONE);
					
					// A logo is shown only if the airline has a logo URL and a file named by its
					// code in the private "cia" directory decodes into a bitmap. In every other
					// case the airline name stays visible.
					if (!VoosOnlineUtils.isNullOrEmptyOrBlank(cia.getUrlLogo())) {
						final File arquivo = new File(getActivity().getDir("cia", Context.MODE_PRIVATE),cia.getSigla());
						if (arquivo.exists()) {
							ImageView logo = (ImageView) view.findViewById(R.id.logo_cia);
							Bitmap imagem = BitmapFactory.decodeFile(arquivo.getAbsolutePath());
							if (imagem != null) {
								logo.setImageBitmap(imagem);
								logo.setVisibility(View.VISIBLE);
								nomeCia.setVisibility(View.GONE);
							}
						}
					}
					
					TextView numeroVoo = (TextView) view.findViewById(R.id.numero_voo);
					numeroVoo.setText(voo.getNumeroDoVoo());
					
					TextView horarioVoo = (TextView) view.findViewById(R.id.horario_voo);
					TextView cidadeVoo = (TextView) view.findViewById(R.id.cidade_voo);
					
					// Only the text after the first space of the timestamp is shown, so a
					// timestamp without a space would fail here. With no search text, departures
					// show the boarding time and destination city, and arrivals show the arrival
					// time, or "--:--" when there is none, and the origin city.
					if (VoosOnlineUtils.isNullOrEmptyOrBlank(textoAtual)) {
						if(embarque) {
							String timestamp = voo.getHorarioDeEmbarque();
							String horario = timestamp.split("\\ ")[1];
							horarioVoo.setText(VoosOnlineUtils.formatarHorarioVoo(horario));
							cidadeVoo.setText(destino.getNomeLocalidade());
						} else {
							if (!VoosOnlineUtils.isNullOrEmpty(voo.getHorarioDeDesembarque())) {
								String timestamp = voo.getHorarioDeDesembarque();
								String horario = timestamp.split("\\ ")[1];
								horarioVoo.setText(VoosOnlineUtils.formatarHorarioVoo(horario));
							} else if (!embarque){
								horarioVoo.setText("--:--");
							}
							cidadeVoo.setText(origem.getNomeLocalidade());
						}
					} else {
						// With search text, the card shows the boarding time when an arrival time
						// exists and "--:--" otherwise, always with the destination city.
						if (!VoosOnlineUtils.isNullOrEmpty(voo.getHorarioDeDesembarque())) {
							String timestamp = voo.getHorarioDeEmbarque();
							String horario = timestamp.split("\\ ")[1];
							horarioVoo.setText(VoosOnlineUtils.formatarHorarioVoo(horario));
						} else {
							horarioVoo.setText("--:--");
						}
						cidadeVoo.setText(destino.getNomeLocalidade());
					}
					
					TextView origemVoo = (TextView) view.findViewById(R.id.origem_voo);
					origemVoo.setText(origem.getSigla());
					TextView destinoVoo = (TextView) view.findViewById(R.id.destino_voo);
					destinoVoo.setText(destino.getSigla());
					
					TextView statusVoo = (TextView) view.findViewById(R.id.status_voo);
					statusVoo.setText(voo.getSituacaoDoVoo());
					
					ImageView favorito = (ImageView) view.findViewById(R.id.voo_favorito);
					// Boolean.parseBoolean accepts "true" in any letter case. Any other value gets
					// the normal corner background.
					if (!VoosOnlineUtils.isNullOrEmptyOrBlank(voo.getVooFoiMarcadoComoFavorito()) && Boolean.parseBoolean(voo.getVooFoiMarcadoComoFavorito())) {
						favorito.setBackgroundResource(R.drawable.card_bottom_favorito);
					} else {
						favorito.setBackgroundResource(R.drawable.card_bottom_right_background);
					}
					
					View sombreamento = view.findViewById(R.id.sombreamento);
					
					// Finished flights get a shade over the card.
					if (voo.getSituacaoDoVoo().equalsIgnoreCase("finalizado")) {
						sombreamento.setVisibility(View.VISIBLE);
					} else {
						sombreamento.setVisibility(View.INVISIBLE);
					}
					
					// The details request runs off the UI thread. The date sent is everything
					// before the last '/' of the flight's date, so "a/b/c" is sent as "a/b". A
					// null reply, a non-ok status or a RestException is only logged, and no screen
					// opens.
					VoosOnlineUtils.setClickListenerRecursivamente(view, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							VoosOnlineUtils.executar(new Runnable() {
								
								@Override
								public void run() {
									try {
										
										final RespostaDetalhesDoVoo v = VoosOnlineRestFacade.consultarDetalhesDoVoo(voo.getNumeroDoVoo(), 
												o.getIdAeroporto(), d.getIdAeroporto(), voo.getCompanhiaAerea(), voo.getData().substring(0, voo.getData().lastIndexOf('/')), idRegistroUsuario, embarque);
										
										if (v == null) {
											VoosOnlineUtils.log("Nenhuma resposta obtida do servidor para voo " + voo.getId());
										}
										else if (v.getStatus().trim().toLowerCase(Locale.US).equals("ok")) {
											handler.post(new Runnable() {
												
												@Override
												public void run() {
													// Marks the list for reload when the user comes back
													// from the details screen.
													atualizar = true;
													// Replaces the list with the details. Adding it to
													// the back stack lets Back return to this fragment.
													getFragmentManager().beginTransaction()
													.replace(R.id.container, new VoosDetalhesFragment(voo, o, d, c, v, idRegistroUsuario, embarque))
													.addToBackStack("Voo_" + position)
													.commit();
													try{
														VoosOnlineAnalyticsApp application = (VoosOnlineAnalyticsApp)getActivity().getApplication();
														application.enviarEvento("Detalhe-voo-" + o.getSigla(), "Detalhe", voo.getNumeroDoVoo());
													} catch (Exception e) {
														VoosOnlineUtils.log(e);
													}
												}
											});
										}
										else {
											VoosOnlineUtils.log("Consulta de detalhes para voo " + voo.getId() + " resultou em " + v.getMensagem());
										}
									}
									catch (RestException e) {
										VoosOnlineUtils.log(e);
									}
		                        }
							});
						}
					});
				}

				// Both generators inflate a new row and apply its fonts. The mount methods then
				// fill in the data.
				private View gerarPlaceholder(LayoutInflater inflater, ViewGroup parent) {
					View view = inflater.inflate(R.layout.item_placeholder_voo, parent, false);
					
					VoosOnlineUtils.setTypefaceById(view, VoosOnlineTypeface.MONTSERRAT_BOLD.getTypeface(getActivity().getAssets()),
		        			R.id.textoPlaceholder);
					return view;
				}

				private View gerarCard(LayoutInflater inflater, ViewGroup parent) {
					View view = inflater.inflate(R.layout.item_voo, parent, false);
					
					VoosOnlineUtils.setTypefaceById(view, VoosOnlineTypeface.UBUNTU_BOLD.getTypeface(getActivity().getAssets()),
		        			R.id.nome_cia, R.id.numero_voo, R.id.status_voo);
					
					VoosOnlineUtils.setTypefaceById(view, VoosOnlineTypeface.MONTSERRAT_BOLD.getTypeface(getActivity().getAssets()),
		        			R.id.horario_voo, R.id.origem_voo, R.id.destino_voo);
					
					VoosOnlineUtils.setTypefaceById(view, VoosOnlineTypeface.UBUNTU_LIGHT.getTypeface(getActivity().getAssets()),
		        			R.id.cidade_voo);
					
					return view;
				}
	        });
		} else {
			// Also reached with an empty result or a failed query, since those pass an empty list.
			listView.setVisibility(View.GONE);
			layoutListaVazia.setVisibility(View.VISIBLE);
		}
	}

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Without this call, onCreateOptionsMenu would not be called, and there would be no search
		// box.
		setHasOptionsMenu(true);
	}
    
    @Override
    public void onResume () {
    	super.onResume();
    	((VoosActivity) getActivity()).restoreActionBar(false, false);
    	final Handler handler = new Handler();
    	// Texts are applied again on every resume, in case the language changed while the fragment
    	// was away.
    	mapa = VoosOnlineUtils.setTextosRecursivamente(getView(), mapa, VoosOnlineUtils.getMensagens());
    	Aeroporto aeroportoAtual = Localizacao.getAeroportoAtual(false);
    	if (aeroportoAtual != null)
    		semResultados.setText(MessageFormat.format(VoosOnlineUtils.getTexto("LISTA_VOOS_PESQUISA_SEM_RESULTADOS"), aeroportoAtual.getNomeReduzido()));
    	// Reloads if a reload was requested, if the data is over 60 seconds old (for example 70000
    	// ms after the last load), or if the language changed. Otherwise a background check
    	// reloads only when the current airport differs from the one last queried.
    	if (atualizar || System.currentTimeMillis() - ultimaAtualizacao > 60000 || !VoosOnlineUtils.getIdiomaAtual().equals(ultimoIdiomaConsulta)) {
    		LayoutInflater inflater = getLayoutInflater(getArguments());
	    	View rootView = getView();
	        final ListView listView = (ListView) rootView.findViewById(R.id.lista_voos);
	        final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        
	        swipeLayout.setRefreshing(true);
	        
	        atualizarVoos(inflater, listView, handler, swipeLayout, 0);
    	}
    	else {
    		VoosOnlineUtils.executar(new Runnable() {
				
				@Override
				public void run() {
		    		Aeroporto a = Localizacao.getAeroportoAtual(false);
		    		if (a != null) {
			    		String sigla = a.getIdAeroporto();
			    		if (aeroAtual == null || !aeroAtual.equals(sigla)) {
			    			handler.post(new Runnable() {
			    				
			    				@Override
			    				public void run() {
			    					if (getView() == null) // the user has left the screen
			    						return;
			    					LayoutInflater inflater = getLayoutInflater(getArguments());
	    					    	View rootView = getView();
	    					        final ListView listView = (ListView) rootView.findViewById(R.id.lista_voos);
	    					        final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
	    							
			    					swipeLayout.setRefreshing(true);
	    					        
	    					        atualizarVoos(inflater, listView, handler, swipeLayout, 0);
			    				}
			    			});
			    		}
		    		}
				}
			});
    	}
    	
    	// Each resume starts the minute-label loop again, and onPause stops it at its next tick.
    	this.visivel = true;
    	agendarAtualizacaoDeMinutos(handler);
    }
    
    @Override
    public void onPause () {
    	super.onPause();
    	this.visivel = false;
    }
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The search menu is added only while the drawer is closed.
		if (!((VoosActivity) getActivity()).isDrawerOpen()) {
			inflater.inflate(R.menu.voos, menu);
			Activity activity = getActivity();
			SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
			SearchableInfo searchInfo = searchManager.getSearchableInfo(activity.getComponentName());
			final MenuItem searchItem = menu.findItem(R.id.action_pesquisar);
	        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
	        searchView.setQueryHint(VoosOnlineUtils.getTexto("LISTA_VOOS_PESQUISA"));
	        searchView.setSearchableInfo(searchInfo);
	        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				
				@Override
				public boolean onQueryTextSubmit(String newText) {
					// Submitting only hides the keyboard, because each text change already starts
					// the query.
					searchView.clearFocus();
					return true;
				}
				
				@Override
				public boolean onQueryTextChange(String query) {
					textoAtual = query;
					// Each new text starts with finished flights hidden, then queues a delayed
					// query. Returning false leaves SearchView's default behaviour in place.
					mostraFinalizados = false;
					LayoutInflater inflater = getLayoutInflater(getArguments());
			    	View rootView = getView();
			        if (rootView != null) {
			        	final ListView listView = (ListView) rootView.findViewById(R.id.lista_voos);
			        	final Handler handler = new Handler();
						final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
						
						swipeLayout.setRefreshing(true);
				        
				        atualizarVoos(inflater, listView, handler, swipeLayout, TYPING_WAIT_DELAY);
			        }
					return false;
				}
	        });
	        VoosOnlineUtils.setTypefaceRecursivamente(searchView, VoosOnlineTypeface.UBUNTU.getTypeface(activity.getAssets()));
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Takes a new search id, then runs the query on a delayed runnable. The result is posted back
	 * to the UI thread, and results are applied only if no newer call has happened in the
	 * meantime. Typing "a" then "ab" within the delay gives ids 5 and 6, and task 5 finds the
	 * counter at 6 and does nothing.
	 */
	void atualizarVoos (final LayoutInflater inflater,
			final ListView listView, final Handler handler, final SwipeRefreshLayout swipeLayout, long typingWaitDelay) {
		
		// The text is captured now, so the delayed query uses the text from the moment of the
		// call.
		final String currentText = textoAtual;
		long searchId;
		String previousSearch;
		// Each loop pass takes a new id, and the loop retries only while that id already has an
		// entry in searches.
		do {
			searchId = searchIdGenerator.incrementAndGet();
			if (currentText == null) {
				previousSearch = searches.remove(searchId);
			} else {
				previousSearch = searches.putIfAbsent(searchId, currentText);
			}
		} while(previousSearch != null);
		
		final long sid = searchId;
		VoosOnlineUtils.executarComDelay(new Runnable() {
			@Override
            public void run() {
				try {
					// First check: skip the network call entirely if a newer call has taken a new
					// id.
					if (searchIdGenerator.get() == sid) {
						atualizar = false;
						Aeroporto a = Localizacao.getAeroportoAtual(false);
						if (a == null) {
							handler.post(new Runnable() {
	    						@Override
	    						public void run() {
	    							if (searchIdGenerator.get() == sid) {
	    								configurarAdapter(inflater, listView, handler, new ArrayList<Voo>());
		    							
		    							swipeLayout.setRefreshing(false);
	    							}
	    						}
							});
						} else {
							RespostaVoos resposta;
							
							// Blank text lists the airport. Text that parses as an integer after
							// trimming, such as "3050", searches by flight number with no airport
							// and clears aeroAtual. Any other text, such as "GOL 30", searches
							// within the current airport.
							if (VoosOnlineUtils.isNullOrEmptyOrBlank(currentText)) {
								aeroAtual = a.getIdAeroporto();
								resposta = VoosOnlineRestFacade.pesquisarVoos(null, aeroAtual, embarque, !embarque, idRegistroUsuario);
								
							} else {
								try {
									Integer.parseInt(currentText.trim());
									aeroAtual = null;
									resposta = VoosOnlineRestFacade.pesquisarVoos(currentText, null, embarque, !embarque, idRegistroUsuario);
								} catch (NumberFormatException e) {
									aeroAtual = a.getIdAeroporto();
									resposta = VoosOnlineRestFacade.pesquisarVoos(currentText, aeroAtual, embarque, !embarque, idRegistroUsuario);
								}
								try{
									VoosOnlineAnalyticsApp application = (VoosOnlineAnalyticsApp) getActivity().getApplication();
									application.enviarEvento(Localizacao.getAeroportoAtual(false).getSigla(), "Lista-de-Voos", "Busca-" + currentText.replaceAll("\\ ", "_"));
								} catch (Exception e2) {
									VoosOnlineUtils.log(e2);
								}
							}
							// Recorded even when the query fails, so a language change alone does
							// not cause repeated reloads.
							ultimoIdiomaConsulta = VoosOnlineUtils.getIdiomaAtual();
							if (resposta != null && resposta.getStatus().trim().toLowerCase(Locale.US).equals("ok")) {
								final List<Voo> voos = resposta.getVoosEncontrados();
									
								handler.post(new Runnable() {
		    						@Override
		    						public void run() {
		    							// Second check, on the UI thread: a reply that arrives
		    							// after a newer search started is dropped. Only a
		    							// successful load resets the timestamp and the minute
		    							// label.
		    							if (searchIdGenerator.get() == sid) {
			    							configurarAdapter(inflater, listView, handler, voos);
			    	             
			    							swipeLayout.setRefreshing(false);
			    							ultimaAtualizacao = System.currentTimeMillis();
			    							atualizarMinutos(0);
		    							}
		    						}
		    					});
							} else {
								handler.post(new Runnable() {
		    						@Override
		    						public void run() {
		    							if (searchIdGenerator.get() == sid) {
			    							configurarAdapter(inflater, listView, handler, new ArrayList<Voo>());
			    	             
			    							swipeLayout.setRefreshing(false);
		    							}
		    						}
		    					});
							}
						}
					}
	                	} catch (RestException e) {
	                		// On a REST error the current list stays as it is, and only the
	                		// spinner of the latest search is stopped.
	                		VoosOnlineUtils.log(e);
	                		handler.post(new Runnable() {
	                			@Override
	                			public void run() {
	                				if (searchIdGenerator.get() == sid) {
	                					swipeLayout.setRefreshing(false);
	                				}
	                			}
	                		});
			}
            }
        }, typingWaitDelay);
	}
	
	/**
	 * Every 5 seconds recomputes whole minutes since the last load, rounded down, so 150000 ms
	 * gives 2. The loop keeps running only while visivel holds.
	 */
	void agendarAtualizacaoDeMinutos(final Handler handler) {
		handler.postDelayed(new Runnable() {
			public void run() {
				// Recalcula a diferenca entre o instante da ultima atualizacao e o
				// instante atual.
				atualizarMinutos((System.currentTimeMillis() - ultimaAtualizacao) / 60000);
				// Se estivermos com a parte visivel, reagende o proximo recalculo
				// em 5 segundos.
				if(visivel) {
					handler.postDelayed(this, 5000);
				}
			}
		}, 5000);
	}
    
    /**
     * Under one minute shows the success text. Otherwise the minutes and the plural suffix are
     * passed as the two format arguments.
     */
    void atualizarMinutos(long minutos) {
    	if (minutos < 1) {
    		atualizadoEm.setText(VoosOnlineUtils.getTexto("TEXTO_ATUALIZADO_COM_SUCESSO"));
    	} else {
    		// The "s" suffix is used from 2 minutes on.
    		atualizadoEm.setText(MessageFormat.format(VoosOnlineUtils.getTexto("TEXTO_ATUALIZADO_HA"), minutos, minutos > 1 ? "s" : ""));
    	}
    }
}
