/*
 * Shows the details of one flight and keeps them current while the screen is visible. The
 * constructor receives the flight, both airports, the airline and an initial details response, and
 * configurarDados copies these into the inflated layout. Refreshes come from swipe-to-refresh,
 * from onResume and after each favorite toggle: atualizarDetalhes queries the server on a
 * background task and posts the redraw back through a Handler. A 5-second ticker rewrites the
 * "updated" label from ultimaAtualizacao while visivel is true. The share menu item draws a
 * separate card layout into a PNG file and sends it through a chooser.
 */
package br.gov.cyraren.android.voos.visao;

import static br.gov.cyraren.android.voos.rest.VoosOnlineRestFacade.consultarDetalhesDoVoo;
import static br.gov.cyraren.android.voos.rest.VoosOnlineRestFacade.desmarcarVooFavorito;
import static br.gov.cyraren.android.voos.rest.VoosOnlineRestFacade.marcarVooFavorito;
import static br.gov.cyraren.android.voos.util.VoosOnlineTypeface.MONTSERRAT;
import static br.gov.cyraren.android.voos.util.VoosOnlineTypeface.MONTSERRAT_BOLD;
import static br.gov.cyraren.android.voos.util.VoosOnlineTypeface.UBUNTU;
import static br.gov.cyraren.android.voos.util.VoosOnlineTypeface.UBUNTU_BOLD;
import static br.gov.cyraren.android.voos.util.VoosOnlineTypeface.UBUNTU_MEDIUM;
import static br.gov.cyraren.android.voos.util.VoosOnlineUtils.executar;
import static br.gov.cyraren.android.voos.util.VoosOnlineUtils.formatarDataVoo;
import static br.gov.cyraren.android.voos.util.VoosOnlineUtils.formatarHorarioVoo;
import static br.gov.cyraren.android.voos.util.VoosOnlineUtils.getDrawableIdParaSituacaoClimatica;
import static br.gov.cyraren.android.voos.util.VoosOnlineUtils.getIdiomaAtual;
import static br.gov.cyraren.android.voos.util.VoosOnlineUtils.getMensagens;
import static br.gov.cyraren.android.voos.util.VoosOnlineUtils.getTexto;
import static br.gov.cyraren.android.voos.util.VoosOnlineUtils.isNullOrEmpty;
import static br.gov.cyraren.android.voos.util.VoosOnlineUtils.isNullOrEmptyOrBlank;
import static br.gov.cyraren.android.voos.util.VoosOnlineUtils.log;
import static br.gov.cyraren.android.voos.util.VoosOnlineUtils.setClickListenerRecursivamente;
import static br.gov.cyraren.android.voos.util.VoosOnlineUtils.setTextosRecursivamente;
import static br.gov.cyraren.android.voos.util.VoosOnlineUtils.setTypefaceById;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.gov.cyraren.R;
import br.gov.cyraren.android.voos.VoosActivity;
import br.gov.cyraren.android.voos.VoosOnlineAnalyticsApp;
import br.gov.cyraren.android.voos.modelo.Aeroporto;
import br.gov.cyraren.android.voos.modelo.CompanhiaAerea;
import br.gov.cyraren.android.voos.modelo.TipoConfiguracao;
import br.gov.cyraren.android.voos.modelo.TipoIdioma;
import br.gov.cyraren.android.voos.rest.RestException;
import br.gov.cyraren.android.voos.rest.dominio.RespostaDetalhesDoVoo;
import br.gov.cyraren.android.voos.rest.dominio.RespostaVoos.Voo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class VoosDetalhesFragment extends Fragment {

	/**
	 * Parses the day part of the flight's boarding and landing timestamps. It is only used from
	 * configurarDados, which runs on the thread of the Handler that posts it.
	 */
	final SimpleDateFormat parseFormat = new SimpleDateFormat("dd/MM/yyyy");

	final Voo voo;

	final Aeroporto origem;

	final Aeroporto destino;

	final CompanhiaAerea cia;

	/**
	 * Starts as the response given to the constructor and is replaced only when a refresh returns
	 * status "ok". Every redraw reads the flight status, flags, gate, terminal, temperatures and
	 * favorite state from it.
	 */
	RespostaDetalhesDoVoo detalheVoo;

	final String idUsuario;

	/**
	 * Passed unchanged to each details query as its last argument.
	 */
	final boolean embarque;

	/**
	 * Label for how long ago the details were refreshed; atualizarMinutos writes it, so it must be
	 * set before that method first runs.
	 */
	TextView atualizadoEm;

	/**
	 * Set in onResume and cleared in onPause; the minute ticker reschedules itself only while it
	 * is true.
	 */
	boolean visivel;

	/**
	 * Time in milliseconds of the last successful refresh, or of view creation; the ticker
	 * measures elapsed minutes from it.
	 */
	long ultimaAtualizacao;

	/**
	 * Holds whatever setTextosRecursivamente returns; that value is handed back on the next call,
	 * so it carries over between onCreateView and each onResume.
	 */
	private Hashtable<View, String> mapa;

	/**
	 * Keeps the flight data this screen shows. The flight, airports and airline never change; only
	 * detalheVoo is replaced by later refreshes.
	 */
	public VoosDetalhesFragment(Voo voo, Aeroporto origem, Aeroporto destino,
			CompanhiaAerea cia, RespostaDetalhesDoVoo v, String idUsuario,
			boolean filtraEmbarque) {
		this.voo = voo;
		this.origem = origem;
		this.destino = destino;
		this.cia = cia;
		this.detalheVoo = v;
		this.idUsuario = idUsuario;
		this.embarque = filtraEmbarque;
	}

	/**
	 * Applies the five fonts to their views, fills the screen from the current data and wires
	 * swipe-to-refresh to a new server query. The views named in setTypefaceById calls must exist
	 * in the layout.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {

		final View rootView = inflater.inflate(R.layout.fragment_detalhes_voo,
				container, false);

		setTypefaceById(rootView, UBUNTU_BOLD.getTypeface(getActivity()
				.getAssets()), R.id.horario_origem_voo_alterado,
				R.id.horario_destino_voo_alterado, R.id.duracao_voo_alterado,
				R.id.terminal_alterado, R.id.portao_alterado, R.id.numero_voo,
				R.id.status_voo);

		setTypefaceById(rootView, UBUNTU.getTypeface(getActivity().getAssets()),
				R.id.cidade_origem_voo, R.id.cidade_destino_voo,
				R.id.duracao_voo, R.id.label_embarque, R.id.label_terminal,
				R.id.label_portao, R.id.notificacao_favorito);

		setTypefaceById(rootView, UBUNTU_MEDIUM.getTypeface(getActivity()
				.getAssets()), R.id.texto_botao_favorito);

		setTypefaceById(rootView, MONTSERRAT.getTypeface(getActivity()
				.getAssets()), R.id.data_origem_voo, R.id.data_destino_voo);

		setTypefaceById(rootView, MONTSERRAT_BOLD.getTypeface(getActivity()
				.getAssets()), R.id.horario_voo_origem, R.id.origem_voo,
				R.id.temperatura_origem, R.id.horario_voo_destino,
				R.id.destino_voo, R.id.temperatura_destino, R.id.tempo_embarque,
				R.id.numero_terminal, R.id.numero_portao);

		configurarDados(rootView);

		ultimaAtualizacao = System.currentTimeMillis();

		atualizadoEm = (TextView) rootView.findViewById(R.id.atualizadoEm);

        // Created on the UI thread, so every runnable that the background tasks post to it runs on
        // that thread and may touch views.
        final Handler handler = new Handler();

        // Shows the "updated successfully" text at once; atualizadoEm has to be looked up first.
        atualizarMinutos(0);

		final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.swipe_container);
		swipeLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						atualizarDetalhes(rootView, handler,
								swipeLayout, false);
					}
				});

		// Applies localized texts to the views now; onResume does this again, so a language change
		// shows on return.
		mapa = setTextosRecursivamente(rootView, mapa, getMensagens());

		return rootView;
	}

	/**
	 * Fetches fresh details on a background task. On success it redraws, stops the spinner, resets
	 * ultimaAtualizacao and the label; in every case the finally block posts another stop of the
	 * spinner, so the spinner never stays on after a failure.
	 */
	final void atualizarDetalhes(final View rootView,
			final Handler handler, final SwipeRefreshLayout swipeLayout,
			final boolean alterouFavorito) {
		executar(new Runnable() {
			@Override
			public void run() {
				try {
					// The last argument drops the year: for date text of the form dd/MM/yyyy,
					// cutting at the last '/' leaves dd/MM. A date without any '/' gives
					// lastIndexOf -1 and substring throws.
					final RespostaDetalhesDoVoo v = consultarDetalhesDoVoo(
							voo.getNumeroDoVoo(), origem.getIdAeroporto(),
							destino.getIdAeroporto(), voo.getCompanhiaAerea(),
							voo.getData().substring(0,
							voo.getData().lastIndexOf('/')), idUsuario,
							embarque);
					// A null response or a status other than "ok" (ignoring case and whitespace)
					// leaves detalheVoo unchanged; the spinner stops either way.
					if (v == null)
						log("Nenhuma resposta obtida do servidor para voo "
								+ voo.getId());
					else if (v.getStatus().trim().toLowerCase(Locale.US)
							.equals("ok")) {
						detalheVoo = v;
						// The new response is stored before the post, but the views are rebuilt
						// only when the posted runnable runs on the UI thread.
						handler.post(new Runnable() {

							@Override
							public void run() {
								// the user may have left the screen meanwhile
								if (!isAdded())
									return;
								configurarDados(rootView);
								swipeLayout.setRefreshing(false);
								ultimaAtualizacao = System.currentTimeMillis();
								atualizarMinutos(0);
							}
						});
					} else
						log("Consulta de detalhes para voo " + voo.getId()
								+ " resultou em " + v.getMensagem());
				} catch (RestException e) {
					log(e);
				} finally {
					// Runs after success, failure and RestException alike; any other exception
					// still passes through here before propagating.
					handler.post(new Runnable() {

						@Override
						public void run() {
							swipeLayout.setRefreshing(false);
						}
					});
				}
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Without this call Android would not call onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The share menu is added only while the navigation drawer is closed; with it open, the
		// menu and the action bar are left alone.
		if (!((VoosActivity) getActivity()).isDrawerOpen()) {

			inflater.inflate(R.menu.detalhes_voo, menu);
			((VoosActivity) getActivity()).restoreActionBar(true, true);
		}
	}

	/**
	 * Copies flight data into the screen's views and rebinds the favorite button. It runs at
	 * creation and again after each successful refresh, so everything here must be repeatable on
	 * the same views.
	 */
	private void configurarDados(final View rootView) {

		final TextView nomeCia = (TextView) rootView.findViewById(R.id.nome_cia);
		nomeCia.setText(cia.getNome());

		final TextView statusVoo = (TextView) rootView
				.findViewById(R.id.status_voo);
		statusVoo.setText(detalheVoo.getSituacaoDoVoo());

		final TextView numeroVoo = (TextView) rootView
				.findViewById(R.id.numero_voo);
		numeroVoo.setText("Voo " + detalheVoo.getNumeroDoVoo());

		SimpleDateFormat outFormat;
		try {
			// The display month name follows the current app language; if building that Locale
			// throws, the device default locale is used.
			outFormat = new SimpleDateFormat("dd MMM yyyy", new Locale(
					getIdiomaAtual()));
		} catch (Exception e) {
			outFormat = new SimpleDateFormat("dd MMM yyyy");
		}
		// The boarding timestamp must hold a date and a time separated by one space; without a
		// space, index 1 is missing and an ArrayIndexOutOfBoundsException is thrown.
		final String timestampEmbarque[] = voo.getHorarioDeEmbarque().split(
				"\\ ");
		String dataEmbarque = timestampEmbarque[0];
		final String horarioEmbarque = formatarHorarioVoo(timestampEmbarque[1]);

		final TextView horarioVooOrigem = (TextView) rootView
				.findViewById(R.id.horario_voo_origem);
		horarioVooOrigem.setText(horarioEmbarque);

		final TextView horarioVooOrigemAlterado = (TextView) rootView
				.findViewById(R.id.horario_origem_voo_alterado);
		// Each "changed" marker is a string flag: it is shown only when the text is present and
		// Boolean.parseBoolean reads it as true, ignoring case; anything else leaves the marker as
		// the layout defines it.
		if (!isNullOrEmptyOrBlank(detalheVoo.getHorarioDeEmbarqueAlterado())
				&& Boolean.parseBoolean(detalheVoo
						.getHorarioDeEmbarqueAlterado()))
			horarioVooOrigemAlterado.setVisibility(View.VISIBLE);

		final TextView origemVoo = (TextView) rootView
				.findViewById(R.id.origem_voo);
		origemVoo.setText(detalheVoo.getAeroportoDeOrigem());

		final TextView cidadeOrigemVoo = (TextView) rootView
				.findViewById(R.id.cidade_origem_voo);
		cidadeOrigemVoo.setText(origem.getNomeLocalidade());

		final TextView temperaturaOrigem = (TextView) rootView
				.findViewById(R.id.temperatura_origem);
		// An empty or absent origin temperature shows "-", while the same case at the destination
		// shows an empty string.
		if (isNullOrEmpty(detalheVoo.getTemperaturaNaOrigem()))
			temperaturaOrigem.setText("-");
		else
			temperaturaOrigem.setText(detalheVoo.getTemperaturaNaOrigem()
					+ "ºC");
		final TextView dataOrigemVoo = (TextView) rootView
				.findViewById(R.id.data_origem_voo);
		try {
			// If the date cannot be parsed, the raw dd/MM/yyyy text is shown instead and the error
			// is only logged.
			final Date dataDeEmbarque = parseFormat.parse(dataEmbarque);
			dataEmbarque = outFormat.format(dataDeEmbarque);
		} catch (ParseException e1) {
			log(e1);
		}
		dataOrigemVoo.setText(dataEmbarque);

		final TextView horarioVooDestino = (TextView) rootView
				.findViewById(R.id.horario_voo_destino);

		final TextView dataDestinoVoo = (TextView) rootView
				.findViewById(R.id.data_destino_voo);

		// A flight with no landing time shows "--:--" and no date instead of splitting an empty
		// value.
		if (!isNullOrEmptyOrBlank(voo.getHorarioDeDesembarque())) {
			final String timestampDesembarque[] = voo.getHorarioDeDesembarque()
					.split("\\ ");
			String dataDesembarque = timestampDesembarque[0];
			final String horarioDesembarque = formatarHorarioVoo(timestampDesembarque[1]);

			horarioVooDestino.setText(horarioDesembarque);
			try {
				final Date dataDeDesembarque = parseFormat
						.parse(dataDesembarque);
				dataDesembarque = outFormat.format(dataDeDesembarque);
			} catch (ParseException e1) {
				log(e1);
			}
			dataDestinoVoo.setText(dataDesembarque);
		} else {
			horarioVooDestino.setText("--:--");
			dataDestinoVoo.setText("");
		}

		final TextView horarioVooDestinoAlterado = (TextView) rootView
				.findViewById(R.id.horario_destino_voo_alterado);
		if (!isNullOrEmptyOrBlank(detalheVoo
				.getHorarioDeDesembarqueAlterado())
				&& Boolean.parseBoolean(detalheVoo
						.getHorarioDeDesembarqueAlterado()))
			horarioVooDestinoAlterado.setVisibility(View.VISIBLE);

		final TextView destinoVoo = (TextView) rootView
				.findViewById(R.id.destino_voo);
		destinoVoo.setText(detalheVoo.getAeroportoDeDestino());

		final TextView cidadeDestinoVoo = (TextView) rootView
				.findViewById(R.id.cidade_destino_voo);
		cidadeDestinoVoo.setText(destino.getNomeLocalidade());

		final TextView temperaturaDestino = (TextView) rootView
				.findViewById(R.id.temperatura_destino);
		if (isNullOrEmpty(detalheVoo.getTemperaturaNoDestino()))
			temperaturaDestino.setText("");
		else
			temperaturaDestino.setText(detalheVoo.getTemperaturaNoDestino()
					+ "ºC");

		final TextView duracaoVoo = (TextView) rootView
				.findViewById(R.id.duracao_voo);
		duracaoVoo.setText(detalheVoo.getDuracaoDoVoo());

		final TextView duracaoVooAlterado = (TextView) rootView
				.findViewById(R.id.duracao_voo_alterado);
		if (!isNullOrEmptyOrBlank(detalheVoo.getDuracaoDoVooAlterada())
				&& Boolean.parseBoolean(detalheVoo.getDuracaoDoVooAlterada()))
			duracaoVooAlterado.setVisibility(View.VISIBLE);

		final TextView tempoEmbarque = (TextView) rootView
				.findViewById(R.id.tempo_embarque);
		// Minutes to boarding come from the details response, not from voo. Integer division
		// truncates: 45 min 30 s ahead gives 2,730,000 ms / 60,000 = 45, shown as "45 min"; 90
		// minutes or more, a past time or an unparseable time show "-".
		final Calendar agora = Calendar.getInstance();
		try {
			final String hEmbarque = detalheVoo.getHorarioDeEmbarque();
			final Date dEmbarque = new SimpleDateFormat(
					"dd/MM/yyyy' 'HH:mm:ss", Locale.US).parse(hEmbarque);
			final Calendar embarque = (Calendar) agora.clone();
			embarque.setTime(dEmbarque);
			if (agora.before(embarque)) {
				final long tempoRestante = (embarque.getTimeInMillis() - agora
						.getTimeInMillis()) / (1000 * 60);
				if (tempoRestante < 90)
					tempoEmbarque.setText(tempoRestante + " min");
				else
					tempoEmbarque.setText("-");
			} else
				tempoEmbarque.setText("-");

		} catch (ParseException e1) {
			log(e1);
			tempoEmbarque.setText("-");
		}

		final TextView numeroTerminal = (TextView) rootView
				.findViewById(R.id.numero_terminal);
		// Blank terminal or gate values show "-" rather than an empty box.
		numeroTerminal
				.setText(isNullOrEmptyOrBlank(detalheVoo.getTerminalDeEmbarque()) ? "-"
						: detalheVoo.getTerminalDeEmbarque());
		final TextView terminalAlterado = (TextView) rootView
				.findViewById(R.id.terminal_alterado);
		if (!isNullOrEmptyOrBlank(detalheVoo.getTerminalDeEmbarqueAlterado())
				&& Boolean.parseBoolean(detalheVoo
						.getTerminalDeEmbarqueAlterado()))
			terminalAlterado.setVisibility(View.VISIBLE);

		final TextView numeroPortao = (TextView) rootView
				.findViewById(R.id.numero_portao);
		numeroPortao
				.setText(isNullOrEmptyOrBlank(detalheVoo.getPortaoDeEmbarque()) ? "-"
						: detalheVoo.getPortaoDeEmbarque());

		final TextView portaoAlterado = (TextView) rootView
				.findViewById(R.id.portao_alterado);
		if (!isNullOrEmptyOrBlank(detalheVoo.getPortaoDeEmbarqueAlterado())
				&& Boolean.parseBoolean(detalheVoo.getPortaoDeEmbarqueAlterado()))
			portaoAlterado.setVisibility(View.VISIBLE);

		final LinearLayout layoutBotao = (LinearLayout) rootView
				.findViewById(R.id.layout_botao_favorito);
		final ImageButton botaoFavorito = (ImageButton) rootView
				.findViewById(R.id.botao_favorito);
		final TextView notificacaoFavorito = (TextView) rootView
				.findViewById(R.id.notificacao_favorito);
		final TextView textoBotaoFavorito = (TextView) rootView
				.findViewById(R.id.texto_botao_favorito);

		// A missing or non-true favorite flag counts as "not followed" and shows the follow
		// button; only a true flag shows the remove style and texts.
		if (isNullOrEmptyOrBlank(detalheVoo.getVooFoiMarcadoComoFavorito())
				|| !Boolean.parseBoolean(detalheVoo
						.getVooFoiMarcadoComoFavorito())) {
			layoutBotao.setBackgroundResource(R.drawable.marcar_favorito_background);
			botaoFavorito.setImageResource(R.drawable.icone_marca_favorito);
			notificacaoFavorito.setText(getTexto("DETALHES_VOO_FAVORITAR_VOO"));
			textoBotaoFavorito.setText(getTexto("DETALHES_VOO_ACOMPANHAR"));
		} else {
			layoutBotao.setBackgroundResource(R.drawable.remover_favorito_background);
			botaoFavorito.setImageResource(R.drawable.icone_desmarca_favorito);
			notificacaoFavorito
					.setText(getTexto("DETALHES_VOO_SEGUINDO_VOO"));
			textoBotaoFavorito.setText(getTexto("DETALHES_VOO_REMOVER_FAVORITO"));
		}

		// Set on the layout and its children, so a tap anywhere on the button area toggles. The
		// Handler is created in the click, on the UI thread, for posting from the background task.
		setClickListenerRecursivamente(layoutBotao, new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Handler handler = new Handler();
				alternarFavorito(handler);
			}
		});

		// The logo is read only from a file named after the airline's code in the private "cia"
		// directory; this code never downloads it. If the file is missing or cannot be decoded,
		// the airline name stays visible.
		if (!isNullOrEmptyOrBlank(cia.getUrlLogo())) {
			final File arquivo = new File(getActivity().getDir("cia",
					Context.MODE_PRIVATE), cia.getSigla());
			if (arquivo.exists()) {
				final ImageView logo = (ImageView) rootView
						.findViewById(R.id.logo_cia);
				final Bitmap imagem = BitmapFactory.decodeFile(arquivo
						.getAbsolutePath());
				if (imagem != null) {
					logo.setImageBitmap(imagem);
					logo.setVisibility(View.VISIBLE);
					nomeCia.setVisibility(View.GONE);
				}
			}
		}

		ImageView climaOrigem = (ImageView) rootView
				.findViewById(R.id.logo_clima_origem);
		// Weather icons are chosen from the condition text by getDrawableIdParaSituacaoClimatica
		// for both airports.
		climaOrigem.setImageResource(getDrawableIdParaSituacaoClimatica(detalheVoo
				.getCondicaoMeteorologicaNaOrigem()));

		ImageView climaDestino = (ImageView) rootView
				.findViewById(R.id.logo_clima_destino);
		climaDestino.setImageResource(getDrawableIdParaSituacaoClimatica(detalheVoo
				.getCondicaoMeteorologicaNoDestino()));
	}


	/**
	 * Stops the refresh spinner, then on a background task marks or unmarks the flight depending
	 * on the current detalheVoo flag. After a successful call it posts an analytics event and
	 * starts a details refresh, which redraws the button with the server's new state. A
	 * RestException skips both the event and the refresh.
	 */
	final void alternarFavorito(final Handler handler) {
		final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
		swipeLayout.setRefreshing(false);
		executar(new Runnable() {
			@Override
			public void run() {
				try {
					// The choice uses the same rule as the button display, so the action always
					// matches what the user saw.
					if (isNullOrEmptyOrBlank(detalheVoo.getVooFoiMarcadoComoFavorito())
							|| !Boolean.parseBoolean(detalheVoo.getVooFoiMarcadoComoFavorito())) {
						marcarVooFavorito(idUsuario, voo.getNumeroDoVoo(), origem.getIdAeroporto(), destino.getIdAeroporto(), voo.getCompanhiaAerea(),
								voo.getData().substring(0, voo.getData().lastIndexOf('/')));
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Analytics failures are logged and swallowed so they cannot
								// affect the favorite change already made.
								try {
									((VoosOnlineAnalyticsApp) getActivity()
											.getApplication()).enviarEvento(
											"Detalhe-voo-" + origem.getSigla(),
											"Acompanhar-Voo",
											voo.getNumeroDoVoo());
								} catch (final Exception e) {
									log(e);
								}
							}
						});

					} else {
						desmarcarVooFavorito(idUsuario, voo.getNumeroDoVoo(), origem.getIdAeroporto(), destino.getIdAeroporto(), voo.getCompanhiaAerea(),
								voo.getData().substring(0, voo.getData().lastIndexOf('/')));
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									((VoosOnlineAnalyticsApp) getActivity()
											.getApplication()).enviarEvento(
											"Detalhe-voo-" + origem.getSigla(),
											"Remover-Meus-Voos",
											voo.getNumeroDoVoo());
								} catch (final Exception e) {
									log(e);
								}
							}
						});
					}
					// Called from the background thread; atualizarDetalhes only starts another
					// background task, and its redraw happens later through the handler.
					atualizarDetalhes(getView(), handler, swipeLayout, true);
				} catch (final RestException e) {
					log(e);
				}
			}
		});
	}

	/**
	 * Marks the screen visible, re-applies localized texts, starts the minute ticker and triggers
	 * a fresh server query each time the fragment comes back to the foreground.
	 */
	@Override
	public void onResume() {
		super.onResume();

		visivel = true;

		final Handler handler = new Handler();

		mapa = setTextosRecursivamente(getView(), mapa, getMensagens());

		// The ticker's first run is 5 seconds after this call.
		agendarAtualizacaoDeMinutos(handler);

		final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) getView()
				.findViewById(R.id.swipe_container);
		swipeLayout.setRefreshing(false);

		atualizarDetalhes(getView(), handler, swipeLayout, false);

		((VoosActivity) getActivity()).restoreActionBar(true, true);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The ticker does not stop at once: its next run still updates the label, then sees false
		// and does not reschedule.
		visivel = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// The action bar is restored before going back, so the previous screen does not keep this
		// screen's bar state.
		case android.R.id.home:
			((VoosActivity) getActivity()).restoreActionBar(false, false);
			getActivity().onBackPressed();
			return true;

		// The share image is built and the chooser opened first; the analytics event is sent
		// afterwards and its failure is only logged.
		case R.id.action_compartilhar:
			gerarImagem();
			try {
				((VoosOnlineAnalyticsApp) getActivity().getApplication())
						.enviarEvento("Detalhe-voo-" + origem.getSigla(),
								"Share", voo.getNumeroDoVoo());
			} catch (final Exception e) {
				log(e);
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);

		}
	}

	/**
	 * Inflates the share card off-screen, fills it, lays it out and draws it into an ARGB_8888
	 * bitmap. The PNG is written under the public Pictures directory and offered to other apps
	 * through an ACTION_SEND chooser.
	 */
	void gerarImagem() {
		final LayoutInflater inflater = LayoutInflater.from(getActivity());

		final View view = inflater.inflate(R.layout.fragment_compartilhamento, null);

		final SharedPreferences preferences = getActivity()
				.getSharedPreferences("CyrarenPreferences", Context.MODE_PRIVATE);

		configurarCompartilhamento(view, preferences);

		int specWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY);
		int specHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY);
		view.measure(specWidth, specHeight);
		// The right and bottom edges fix the size; for a freshly inflated view whose position is
		// still 0, the card becomes 640 by 800 pixels.
		view.layout(view.getTop(), view.getLeft(), 640, 800);

		final int width = view.getWidth();
		final int height = view.getHeight();

		// With a zero width or height nothing is drawn, saved or shared, and no message is shown.
		if (null != view && width > 0 && height > 0) {

			Bitmap bitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bitmap);

			view.draw(canvas);

			final File publicPicDirectory = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			final File picDirectory = new File(publicPicDirectory, "VoosOnline");
			// mkdir creates only the last folder; the public Pictures directory itself is assumed
			// to exist.
			if (!picDirectory.exists())
				picDirectory.mkdir();

			// The same file name is reused, so each share overwrites the previous card.
			File imageFile = new File(picDirectory, "VooCard.png");

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument has no effect on the output.
			bitmap.compress(CompressFormat.PNG, 0, baos);
			byte[] bitmapdata = baos.toByteArray();

			// write the bytes in file
			try {
				final FileOutputStream fos = new FileOutputStream(imageFile);
				try {
					fos.write(bitmapdata);
					fos.flush();
				} finally {
					fos.close();
				}
			} catch (IOException e) {
				log(e);
				// On a write failure the chooser is not opened; the error is only logged.
				return;
			}

			// The receiving app gets a file Uri pointing at the public picture, typed as
			// image/png.
			Uri imageUri = Uri.fromFile(imageFile);
			Intent shareIntent = new Intent(Intent.ACTION_SEND);

			shareIntent.setType("image/png");

			shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

			startActivity(Intent.createChooser(
					shareIntent,
					"Share image using"));

		}
	}

	/**
	 * Fills the share card from voo, detalheVoo, both airports and the airline. Unlike the details
	 * screen, the flight number comes from voo, and the date language comes from the saved
	 * preference.
	 */
	private void configurarCompartilhamento(final View rootView,
			final SharedPreferences preferences) {

		AssetManager assets = getActivity().getAssets();

		setTypefaceById(rootView, UBUNTU.getTypeface(assets), R.id.mensagem,
				R.id.cidade_origem_voo, R.id.cidade_destino_voo);

		setTypefaceById(rootView, UBUNTU_BOLD.getTypeface(assets),
				R.id.partiu, R.id.numero_voo, R.id.nome_cia);

		setTypefaceById(rootView, MONTSERRAT.getTypeface(assets),
				R.id.data_origem_voo, R.id.data_destino_voo);

		setTypefaceById(rootView, MONTSERRAT_BOLD.getTypeface(assets),
				R.id.horario_voo_origem, R.id.horario_voo_destino,
				R.id.origem_voo, R.id.destino_voo);

		final TextView partiu = (TextView) rootView.findViewById(R.id.partiu);
		partiu.setText(destino.getTituloFraseCompartilhamento());

		final TextView fraseCompartilhamento = (TextView) rootView
				.findViewById(R.id.mensagem);
		fraseCompartilhamento.setText(destino.getFraseCompartilhamento());

		final TextView nomeCia = (TextView) rootView.findViewById(R.id.nome_cia);
		nomeCia.setText(cia.getNome());

		// Carregar ícone da cia:
		if (!isNullOrEmptyOrBlank(cia.getUrlLogo())) {
			final File arquivo = new File(getActivity().getDir("cia",
					Context.MODE_PRIVATE), cia.getSigla());
			if (arquivo.exists()) {
				final ImageView logo = (ImageView) rootView
						.findViewById(R.id.logo_cia);
				final Bitmap imagem = BitmapFactory.decodeFile(arquivo
						.getAbsolutePath());
				if (imagem != null) {
					double dstHeight = getActivity().getResources()
							.getDimensionPixelSize(
									R.dimen.altura_logo_compartilhamento);
					// Scales the logo to a fixed height while keeping its proportions: with a 120
					// px height and a 240x60 image, razao is 2, so the result is 480x120.
					double razao = dstHeight / imagem.getHeight();
					double dstWidth = imagem.getWidth() * razao;
					final Bitmap imagemFinal = Bitmap.createScaledBitmap(
							imagem, (int) dstWidth, (int) dstHeight, true);
					logo.setImageBitmap(imagemFinal);
					logo.setVisibility(View.VISIBLE);
					nomeCia.setVisibility(View.GONE);
				}
			}
		}

		// Carregar Número do voo:
		TextView numeroVoo = (TextView) rootView.findViewById(R.id.numero_voo);
		numeroVoo.setText("Voo " + voo.getNumeroDoVoo());

		// Idioma usado para formatar as datas
		TipoIdioma tipoIdioma;

		// A missing or empty saved language falls back to Portuguese; otherwise the saved code is
		// mapped through getIdiomaPorSigla.
		String idioma = preferences.getString(
				TipoConfiguracao.IDIOMA.toString(), null);

		if (isNullOrEmpty(idioma)) {
			tipoIdioma = TipoIdioma.PORTUGUES;
		} else {
			tipoIdioma = TipoIdioma.getIdiomaPorSigla(idioma);
		}

		final String timestampEmbarque[] = voo.getHorarioDeEmbarque().split(
				"\\ ");
		final String horarioEmbarque = formatarHorarioVoo(timestampEmbarque[1]);

		final TextView horarioVooOrigem = (TextView) rootView
				.findViewById(R.id.horario_voo_origem);
		horarioVooOrigem.setText(horarioEmbarque);

		final TextView origemVoo = (TextView) rootView
				.findViewById(R.id.origem_voo);
		origemVoo.setText(detalheVoo.getAeroportoDeOrigem());

		final TextView cidadeOrigemVoo = (TextView) rootView
				.findViewById(R.id.cidade_origem_voo);
		cidadeOrigemVoo.setText(origem.getNomeLocalidade());

		final TextView dataOrigemVoo = (TextView) rootView
				.findViewById(R.id.data_origem_voo);

		// The same space-separated timestamp rule as on the details screen applies: the date part
		// goes to formatarDataVoo with the chosen language.
		dataOrigemVoo.setText(formatarDataVoo(timestampEmbarque[0], tipoIdioma));

		final TextView dataDestinoVoo = (TextView) rootView
				.findViewById(R.id.data_destino_voo);
		final TextView horarioVooDestino = (TextView) rootView
				.findViewById(R.id.horario_voo_destino);
		if (!isNullOrEmptyOrBlank(voo.getHorarioDeDesembarque())) {
			final String timestampDesembarque[] = voo.getHorarioDeDesembarque()
					.split("\\ ");
			final String horarioDesembarque = formatarHorarioVoo(timestampDesembarque[1]);
			horarioVooDestino.setText(horarioDesembarque);

			dataDestinoVoo.setText(formatarDataVoo(timestampDesembarque[0],
					tipoIdioma));
		} else {

			dataDestinoVoo.setText("");
			horarioVooDestino.setText("--:--");
		}

		final TextView destinoVoo = (TextView) rootView
				.findViewById(R.id.destino_voo);
		destinoVoo.setText(detalheVoo.getAeroportoDeDestino());

		final TextView cidadeDestinoVoo = (TextView) rootView
				.findViewById(R.id.cidade_destino_voo);
		cidadeDestinoVoo.setText(destino.getNomeLocalidade());
	}




	/**
	 * Every 5 seconds, rewrites the "updated" label from the time since ultimaAtualizacao,
	 * rescheduling itself only while visivel is true. Each call starts its own chain of runs.
	 */
	void agendarAtualizacaoDeMinutos(final Handler handler) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Whole minutes, truncated: 150,000 ms elapsed gives 150,000 / 60,000 = 2.
				atualizarMinutos((System.currentTimeMillis() - ultimaAtualizacao) / (60 * 1000));
				if (visivel)
					handler.postDelayed(this, 5000);
			}
		}, 5000);
	}

	/**
	 * Below one minute it shows the success text. Otherwise the template gets the count as
	 * argument 0 and a plural suffix as argument 1: 1 gives "", 3 gives "s".
	 */
	void atualizarMinutos(long minutos) {
		if (minutos < 1)
			atualizadoEm.setText(getTexto("TEXTO_ATUALIZADO_COM_SUCESSO"));
		else
			atualizadoEm.setText(MessageFormat.format(getTexto("TEXTO_ATUALIZADO_HA"), minutos, minutos > 1 ? "s" : ""));
	}
}
