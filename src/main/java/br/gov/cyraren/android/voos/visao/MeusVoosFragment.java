/*
 * Shows the user's favourite flights in a pull-to-refresh list that switches between departure and
 * arrival times. Each refresh goes through atualizarVoos, which runs the search off the UI thread
 * and posts the result through a Handler to configurarAdapter, which installs a new adapter and
 * switches between the empty-list layout and the options layout. A shared counter lets only the
 * newest search touch the UI. Rows look up airports and airlines through per-fragment caches, and
 * tapping a row fetches the flight's details in the background and then swaps in
 * VoosDetalhesFragment. onResume starts a refresh whenever a current airport is available.
 */
package br.gov.cyraren.android.voos.visao;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.gov.cyraren.R;
import br.gov.cyraren.android.voos.MeusVoosActivity;
import br.gov.cyraren.android.voos.VoosOnlineAnalyticsApp;
import br.gov.cyraren.android.voos.modelo.Aeroporto;
import br.gov.cyraren.android.voos.modelo.CompanhiaAerea;
import br.gov.cyraren.android.voos.negocio.Localizacao;
import br.gov.cyraren.android.voos.negocio.NegocioFacade;
import br.gov.cyraren.android.voos.persistencia.PersistenceManager;
import br.gov.cyraren.android.voos.rest.RestException;
import br.gov.cyraren.android.voos.rest.VoosOnlineRestFacade;
import br.gov.cyraren.android.voos.rest.dominio.RespostaDetalhesDoVoo;
import br.gov.cyraren.android.voos.rest.dominio.RespostaVoos;
import br.gov.cyraren.android.voos.util.VoosOnlineTypeface;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Fragmento que lista os voos favoritos que o usuário está acompanhando
 */
public class MeusVoosFragment extends Fragment {

    /**
     * Indica que o usuário abriu os detalhes de um voo
     * desde a última atualização da lista.
     */
    boolean atualizar;

    /**
     * Flag de visibilidade do fragmento; é desmarcada ao pausar.
     */
    boolean visivel;
    
    /**
     * View que é mostrada caso o usuário não possua voos
     * na sua lista
     */
    ViewGroup layoutListaVazia;

    /**
     * Layout que contém as opções que permitem ao
     * usuário escolher se quer ver voos de desembarque
     * ou de embarque.
     */
    ViewGroup layoutOpcoesVoo;

    /**
     * Lista de voos mostrada pelo fragmento
     */
    ListView listView;

    /**
     * Indica se o usuário quer ver voos de embarque
     * ou desembarque.
     */
    boolean embarque = true;

    /**
     * Identificador de registro do usuário
     */
    String idRegistroUsuario;

    /**
     * Mapa usado para guardar temporariamente informações
     * sobre companhias aéreas
     */
    HashMap<String, CompanhiaAerea> cias = new HashMap<String, CompanhiaAerea>();

    /**
     * Mapa usado para guardar temporariamente informações
     * sobre aeroportos
     */
    HashMap<String, Aeroporto> aeroportos = new HashMap<String, Aeroporto>();

    /**
     * Passed to each setTextosRecursivamente call and replaced by its result, so the call in
     * onResume reuses the map built in onCreateView.
     */
    private Hashtable<View, String> mapa;

    /**
     * Each atualizarVoos call takes the next value, and every queued step checks that it is still
     * the latest before acting. For example, if calls take ids 1 and 2, search 1 sees get() return
     * 2 and drops its result.
     */
    final AtomicLong searchIdGenerator = new AtomicLong();

    /**
     * The inflater, handler and swipe layout captured here are reused by every refresh started
     * from these listeners.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_meus_voos, container, false);
        
        listView = (ListView) rootView.findViewById(R.id.lista_voos);
        
        // Created on the UI thread, so the runnables that searches post to it update views there.
        final Handler handler = new Handler();

        VoosOnlineUtils.setTypefaceById(rootView, VoosOnlineTypeface.UBUNTU_MEDIUM.getTypeface(getActivity().getAssets()), R.id.botao_embarque, R.id.botao_desembarque);

        VoosOnlineUtils.setTypefaceById(rootView, VoosOnlineTypeface.UBUNTU.getTypeface(getActivity().getAssets()), R.id.atualizadoEm);

        layoutListaVazia = (ViewGroup) rootView.findViewById(R.id.layoutListaVazia);
        
        final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe gesture turns the spinner on by itself, so unlike the buttons this
                // path does not call setRefreshing(true).
                atualizarVoos(inflater, listView, handler, swipeLayout, 0);
            }

        });

        layoutOpcoesVoo = (ViewGroup) rootView.findViewById(R.id.opcoes_voo);
        
        final CheckedTextView botaoEmbarque = (CheckedTextView) rootView.findViewById(R.id.botao_embarque);
        final CheckedTextView botaoDesembarque = (CheckedTextView) rootView.findViewById(R.id.botao_desembarque);
        
        botaoEmbarque.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is set before refreshing because both the background search and
                // getView read embarque when they run.
                embarque = true;
                botaoEmbarque.setChecked(embarque);
                botaoDesembarque.setChecked(!embarque);
                // A click does not start the spinner, so it is turned on here; the posted steps of
                // the latest search turn it off.
                swipeLayout.setRefreshing(true);
                atualizarVoos(inflater, listView, handler, swipeLayout, 0);
                // Any exception is caught and logged, including a null current airport on
                // getSigla, so the analytics event cannot break the click.
                try {
                    ((VoosOnlineAnalyticsApp) getActivity().getApplication()).enviarEvento(Localizacao.getAeroportoAtual(false).getSigla(), "Lista-de-Voos", "Embarque");
                } catch (Exception e) {
                    VoosOnlineUtils.log(e);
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
                try {
                    ((VoosOnlineAnalyticsApp) getActivity().getApplication()).enviarEvento(Localizacao.getAeroportoAtual(false).getSigla(), "Lista-de-Voos", "Desembarque");
                } catch (Exception e) {
                    VoosOnlineUtils.log(e);
                }
            }
        });

        // Starts with an empty list, which shows the empty-list layout until the first search
        // answers.
        configurarAdapter(inflater, listView, handler, new ArrayList<RespostaVoos.Voo>());

        try {
            // If reading fails, the id stays null and the later REST calls receive null.
            idRegistroUsuario = NegocioFacade.recuperarIdRegistroUsuario();
        } catch (PersistenceManager.PersistenciaException e) {
            VoosOnlineUtils.log(e);
        }

        mapa = VoosOnlineUtils.setTextosRecursivamente(rootView, mapa, VoosOnlineUtils.getMensagens());

        return rootView;
    }

    private void configurarAdapter(final LayoutInflater inflater, ListView listView, final Handler handler, final List<RespostaVoos.Voo> voos) {

        // INVISIBLE rather than GONE keeps the space of the hidden layout.
        if (VoosOnlineUtils.isNullOrEmpty(voos)) {
            layoutOpcoesVoo.setVisibility(View.INVISIBLE);
            layoutListaVazia.setVisibility(View.VISIBLE);
        } else {
            layoutListaVazia.setVisibility(View.INVISIBLE);
            layoutOpcoesVoo.setVisibility(View.VISIBLE);
        }

        // A new adapter is built on every refresh, backed directly by the given list.
        listView.setAdapter(new ArrayAdapter<RespostaVoos.Voo>(VoosOnlineUtils.getContextSafely(getActivity()), R.layout.item_voo, voos) {

            @Override
            public View getView(final int position, View view,
                                ViewGroup parent) {

                // Typefaces are set only on newly inflated rows, because recycled rows already
                // carry them.
                if (view == null) {
                    view = inflater.inflate(R.layout.item_voo, parent, false);
                    VoosOnlineUtils.setTypefaceById(view, VoosOnlineTypeface.UBUNTU_BOLD.getTypeface(getActivity().getAssets()), R.id.nome_cia, R.id.numero_voo, R.id.status_voo);
                    VoosOnlineUtils.setTypefaceById(view, VoosOnlineTypeface.MONTSERRAT_BOLD.getTypeface(getActivity().getAssets()), R.id.horario_voo, R.id.origem_voo, R.id.destino_voo);
                    VoosOnlineUtils.setTypefaceById(view, VoosOnlineTypeface.UBUNTU_LIGHT.getTypeface(getActivity().getAssets()), R.id.cidade_voo);
                }

                final RespostaVoos.Voo voo = getItem(position);
                
                // Airports and airlines are looked up once per code and cached for the life of the
                // fragment. If the lookup throws, an empty one stands in for this row and the next
                // row looks it up again.
                Aeroporto origem = aeroportos.get(voo.getAeroportoDeOrigem());
                if (origem == null) {
                    try {
                        origem = NegocioFacade.recuperarAeroportoPorSigla(voo.getAeroportoDeOrigem());
                        aeroportos.put(voo.getAeroportoDeOrigem(), origem);
                    } catch (PersistenceManager.PersistenciaException e) {
                        VoosOnlineUtils.log(e);
                        origem = new Aeroporto();
                    }
                }
                
                Aeroporto destino = aeroportos.get(voo.getAeroportoDeDestino());
                if (destino == null) {
                    try {
                        destino = NegocioFacade.recuperarAeroportoPorSigla(voo.getAeroportoDeDestino());
                        aeroportos.put(voo.getAeroportoDeDestino(), destino);
                    } catch (PersistenceManager.PersistenciaException e) {
                        VoosOnlineUtils.log(e);
                        destino = new Aeroporto();
                    }
                }
                
                CompanhiaAerea cia = cias.get(voo.getCompanhiaAerea());
                if (cia == null) {
                    try {
                        cia = NegocioFacade.recuperarCompanhiaPorSigla(voo.getCompanhiaAerea());
                        cias.put(voo.getCompanhiaAerea(), cia);
                    } catch (PersistenceManager.PersistenciaException e) {
                        VoosOnlineUtils.log(e);
                        cia = new CompanhiaAerea();
                    }
                }
                
                TextView nomeCia = (TextView) view.findViewById(R.id.nome_cia);
                nomeCia.setText(cia.getNome());
                // a reused row may still show another airline's logo
                nomeCia.setVisibility(View.VISIBLE);
                // The logo starts hidden, and the name is shown again, so the logo replaces the
                // name only when this airline's image loads.
                view.findViewById(R.id.logo_cia).setVisibility(View.GONE);

                if (!VoosOnlineUtils.isNullOrEmptyOrBlank(cia.getUrlLogo())) {
                    // The logo is read from a file named by the airline's sigla in the app's
                    // private "cia" directory and decoded on every bind. If the file is missing or
                    // fails to decode, the airline's name stays visible.
                    File arquivo = new File(getActivity().getDir("cia", Context.MODE_PRIVATE), cia.getSigla());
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

                TextView origemVoo = (TextView) view.findViewById(R.id.origem_voo);
                origemVoo.setText(origem.getSigla());
                
                TextView destinoVoo = (TextView) view.findViewById(R.id.destino_voo);
                destinoVoo.setText(destino.getSigla());
                
                TextView statusVoo = (TextView) view.findViewById(R.id.status_voo);
                statusVoo.setText(voo.getSituacaoDoVoo());

                if (embarque) {
                    // configurando de acordo com o modo selecionado
                    // embarque ou desembarque
                    String timestamp = voo.getHorarioDeEmbarque();
                    // The time is taken as the second space-separated token of the timestamp.
                    String horario = timestamp.split("\\ ")[1];
                    horarioVoo.setText(VoosOnlineUtils.formatarHorarioVoo(horario));
                    cidadeVoo.setText(origem.getNomeLocalidade());
                } else {
                    String timestamp = voo.getHorarioDeDesembarque();
                    // A blank arrival time clears the field, so a recycled row does not keep
                    // another flight's time.
                    if (!VoosOnlineUtils.isNullOrEmptyOrBlank(timestamp)) {
                        String horario = timestamp.split("\\ ")[1];
                        horarioVoo.setText(VoosOnlineUtils.formatarHorarioVoo(horario));
                    } else {
                        horarioVoo.setText("");
                    }
                    cidadeVoo.setText(destino.getNomeLocalidade());
                }

                ImageView favorito = (ImageView) view.findViewById(R.id.voo_favorito);
                // The favourite flag arrives as text, and only a value that Boolean.parseBoolean
                // reads as true (case-insensitive "true") gives the favourite background. Both
                // branches set a background, so recycled rows are always overwritten.
                if (!VoosOnlineUtils.isNullOrEmptyOrBlank(voo.getVooFoiMarcadoComoFavorito())
                        && Boolean.parseBoolean(voo.getVooFoiMarcadoComoFavorito())) {
                    favorito.setBackgroundResource(R.drawable.card_bottom_favorito);
                } else {
                    favorito.setBackgroundResource(R.drawable.card_bottom_right_background);
                }

                // Final copies let the click listener's inner classes capture the looked-up
                // objects.
                final Aeroporto o = origem;
                final Aeroporto d = destino;
                final CompanhiaAerea c = cia;

                // The listener is replaced on every bind, so a recycled row always opens the
                // flight now bound to it.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The details request is a network call, so it runs off the UI thread.
                        VoosOnlineUtils.executar(new Runnable() {

                            @Override
                            public void run() {
                                
                                try {
                                    
                                    // The date sent is voo.getData() up to, but not including, its
                                    // last '/': "a/b/c" becomes "a/b". embarque is read at click
                                    // time, not at bind time.
                                    final RespostaDetalhesDoVoo v = VoosOnlineRestFacade.consultarDetalhesDoVoo(voo.getNumeroDoVoo(), o.getIdAeroporto(), d.getIdAeroporto(), voo.getCompanhiaAerea(), voo.getData().substring(0, voo.getData().lastIndexOf('/')), idRegistroUsuario, embarque);
                                    
                                    if (v == null) {
                                        VoosOnlineUtils.log("Nenhuma resposta obtida do servidor para voo " + voo.getId());
                                    } else if (v.getStatus().trim().toLowerCase(Locale.US).equals("ok")) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Marks that details were opened; atualizarVoos
                                                // clears it at the start of its next search.
                                                atualizar = true;
                                                // The transaction goes on the back stack, so
                                                // pressing back returns to this list, and onResume
                                                // then refreshes it.
                                                getFragmentManager().beginTransaction()
                                                    .replace(R.id.container, new VoosDetalhesFragment(voo, o, d, c, v, idRegistroUsuario, embarque))
                                                    .addToBackStack("Voo_" + position)
                                                    .commit();
                                            }
                                        });
                                    } else {
                                        VoosOnlineUtils.log("Consulta de detalhes para voo " + voo.getId() + " resultou em " + v.getMensagem());
                                    }
                                } catch (RestException e) {
                                    // REST failures are only logged; the user stays on the list
                                    // with no message.
                                    VoosOnlineUtils.log(e);
                                }
                                
                            }
                        });
                    }
                });
                
                return view;
            }
        });

    }

    private boolean mostrarInformacoesDeEmbarque(RespostaVoos.Voo voo) {
        // Returns false only when the trimmed, lower-cased status is "confirmado" or "aeronave no
        // pátio". For example, " Confirmado " gives false and any other status gives true.
        String situacao = voo.getSituacaoDoVoo().trim().toLowerCase(Locale.US);
        return !"confirmado".equals(situacao) && !"aeronave no pátio".equals(situacao);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Required for this fragment's onOptionsItemSelected to receive the home item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MeusVoosActivity) getActivity()).restoreActionBar(false, true);
        // Reapplies the texts each time the fragment resumes.
        mapa = VoosOnlineUtils.setTextosRecursivamente(getView(), mapa, VoosOnlineUtils.getMensagens());
        final Handler handler = new Handler();
        VoosOnlineUtils.executar(new Runnable() {
            
            @Override
            public void run() {
                // The current airport is checked off the UI thread, and a refresh starts only when
                // there is one.
                Aeroporto a = Localizacao.getAeroportoAtual(false);
                
                if (a != null) {
                    handler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            
                            // The views are fetched again from getView because this runs later, on
                            // the UI thread; by then the user may have left the screen.
                            if (getView() == null)
                                return;
                            // This runnable does not hold the inflater from onCreateView, so it
                            // gets one from the fragment.
                            LayoutInflater inflater = getLayoutInflater(getArguments());
                            View rootView = getView();
                            ListView listView = (ListView) rootView.findViewById(R.id.lista_voos);
                            final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
                            // The spinner is started by hand because this refresh is not started
                            // by a swipe.
                            swipeLayout.setRefreshing(true);
                            atualizarVoos(inflater, listView, handler, swipeLayout, 0);
                            
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        visivel = false;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retorno = false;

        switch (item.getItemId()) {
            // The action bar's home item acts like the back button.
            case android.R.id.home: // botao voltar
                getActivity().onBackPressed();
                retorno = true;
                break;
            default:
                retorno = super.onOptionsItemSelected(item);
                break;
        }

        return retorno;

    }
    
    /**
     * Consulta os voos favoritos do usuário e atualiza a lista.
     * Cada chamada recebe um novo identificador de pesquisa; se outra
     * pesquisa for iniciada antes de esta terminar, o resultado desta
     * é descartado.
     */
	void atualizarVoos(final LayoutInflater inflater, final ListView listView, final Handler handler, final SwipeRefreshLayout swipeLayout, long typingWaitDelay) {

		// The id is taken on the caller's thread before the delay, so a call made during the delay
		// supersedes this one before it starts.
		final long sid = searchIdGenerator.incrementAndGet();

		// Runs after typingWaitDelay; every call shown in this class passes 0.
		VoosOnlineUtils.executarComDelay(new Runnable() {

			@Override
			public void run() {
				try {

					// A superseded search skips the network request entirely.
					if (searchIdGenerator.get() == sid) {

						atualizar = false;

						final Aeroporto a = Localizacao.getAeroportoAtual(false);

						// With no current airport, an empty list is shown and no request is made.
						if (a == null) {

							handler.post(new Runnable() {
								@Override
								public void run() {
									// The id is checked again on the UI thread, because a newer
									// search may have started while this one was queued.
									if (searchIdGenerator.get() == sid) {
										configurarAdapter(inflater, listView, handler, new ArrayList<RespostaVoos.Voo>());
										swipeLayout.setRefreshing(false);
									}
								}
							});

						} else {

							// Blocking request on the background thread; embarque is read now, so
							// the latest toggle wins.
							RespostaVoos resposta = VoosOnlineRestFacade.pesquisarFavoritos(idRegistroUsuario, embarque);

							// A null response or a non-"ok" status shows the same empty list as
							// having no favourites.
							if (resposta == null || !resposta.getStatus().trim().toLowerCase(Locale.US).equals("ok")) {

								handler.post(new Runnable() {
									@Override
									public void run() {

										if (searchIdGenerator.get() == sid) {

											configurarAdapter(inflater, listView, handler, new ArrayList<RespostaVoos.Voo>());
											swipeLayout.setRefreshing(false);
										}
									}
								});

							} else {

								// The server's list is handed to the new adapter as it is.
								final List<RespostaVoos.Voo> voos = resposta.getVoosEncontrados();
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (searchIdGenerator.get() == sid) {
											configurarAdapter(inflater, listView, handler, voos);
											swipeLayout.setRefreshing(false);
										}

									}
								});

							}

						}

					}

				} catch (RestException e) {
					// On a REST failure, the current list stays on screen and only the spinner is
					// stopped.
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

}
