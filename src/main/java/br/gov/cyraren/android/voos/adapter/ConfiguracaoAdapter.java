/*
 * Shows the settings list, where the language row opens a picker dialog and the network status row
 * shows a colored connected or disconnected label. The dialog is built in the constructor and
 * rebuilt after each choice, so its title and entries use the texts of the language just chosen.
 * Picking a language saves its code to shared preferences and switches the app locale. It then
 * reloads the current airport, airport updates and the guide on background tasks, updates the
 * matching Configuracao entry and sends an analytics event. Finally it waits up to 3 seconds for
 * the reloads before refreshing the list and the action bar title.
 */
package br.gov.cyraren.android.voos.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.gov.cyraren.R;
import br.gov.cyraren.android.voos.VoosOnlineAnalyticsApp;
import br.gov.cyraren.android.voos.modelo.Aeroporto;
import br.gov.cyraren.android.voos.modelo.Configuracao;
import br.gov.cyraren.android.voos.modelo.TipoConfiguracao;
import br.gov.cyraren.android.voos.modelo.TipoIdioma;
import br.gov.cyraren.android.voos.negocio.Localizacao;
import br.gov.cyraren.android.voos.negocio.NegocioFacade;
import br.gov.cyraren.android.voos.util.VoosOnlineTypeface;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ConfiguracaoAdapter extends ArrayAdapter<Configuracao> {
	private final int resourceId;
	final List<Configuracao> itens;
	private final LayoutInflater inflater;
	private final AssetManager assetManager;
	private final SharedPreferences preferences;
	/**
	 * Read only by getView; setConnected does not redraw, so the status row changes only on the
	 * next notifyDataSetChanged.
	 */
	private boolean isConnected;
	/**
	 * Resolved once to a color value for the connected label; the disconnected label uses
	 * Color.RED.
	 */
	private final int idCorTextConectado;
	/**
	 * Replaced by every call to buildDialogIdiomas; row listeners show whichever dialog is current
	 * at the moment of the click.
	 */
	private AlertDialog idiomaDialog;
	final ActionBarActivity context;

	public ConfiguracaoAdapter(final ActionBarActivity context, int textViewResourceId,
			final List<Configuracao> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		resourceId = textViewResourceId;
		itens = objects;
		inflater = LayoutInflater.from(context);
		assetManager = context.getAssets();
		preferences = context.getSharedPreferences("CyrarenPreferences", Context.MODE_PRIVATE);
		idCorTextConectado = context.getResources().getColor(R.color.texto_conectado);

		// The dialog must exist before any row is shown, since the language row's click listener
		// calls idiomaDialog.show().
		buildDialogIdiomas(context, objects);
	}

	private void buildDialogIdiomas(final ActionBarActivity context, final List<Configuracao> objects) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(VoosOnlineUtils.getTexto("CONFIGURACOES_IDIOMA"));
		builder.setItems(TipoIdioma.getIdiomas(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Start time for the 3-second limit on the wait at the end of this handler.
				final long inicioClick = System.currentTimeMillis();
				// which is the index of the tapped entry in TipoIdioma.getIdiomas(), mapped back
				// to its language.
				TipoIdioma idioma = TipoIdioma.getIdioma(which);
				String siglaIdioma = idioma.getSigla();
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(TipoConfiguracao.IDIOMA.toString(), siglaIdioma);
				editor.apply();

				/* atualiza o idioma do contexto do app */
				VoosOnlineUtils.setIdioma(idioma, context);

				/* atualiza as informacoes em negocio */
				final float alturaAero = context.getResources().getDimension(
						R.dimen.altura_aeroporto);
				final Calendar agora = Calendar.getInstance();
				// Counts pending reload steps, three in all, two in the first task and one in the
				// second. Each step decrements in a finally block and notifies, so the wait below
				// is released even when a step throws.
				final AtomicInteger tarefas = new AtomicInteger();
				// a primeira tarefa executa duas etapas, cada uma decrementa o contador
				tarefas.incrementAndGet();
				// Both steps of the first task are counted before it starts, so the counter cannot
				// reach zero between them.
				tarefas.incrementAndGet();
				VoosOnlineUtils.executar(new Runnable() {
					public void run() {
						try {
							// Looks the current airport up again by its own code and stores the
							// result as the current airport.
							Aeroporto aeroportoAtual = NegocioFacade
									.recuperarAeroportoPorSigla(Localizacao
											.getAeroportoAtual(false).getSigla());
							Localizacao.setAeroportoAtual(aeroportoAtual);
						} catch (Exception e) {
							VoosOnlineUtils.log(e);
						} finally {
							tarefas.decrementAndGet();
							synchronized (tarefas) {
								tarefas.notify();
							}
						}

						// Runs after the airport step on the same thread, whether or not that step
						// failed.
						try {
							NegocioFacade.carregarAtualizacaoAeroportos(context, alturaAero, agora);
						} catch (Exception e) {
							VoosOnlineUtils.log(e);
						} finally {
							tarefas.decrementAndGet();
							synchronized (tarefas) {
								tarefas.notify();
							}
						}
					}
				});

				// Counted before the task is submitted, so the wait loop sees it even if it has
				// not started yet.
				tarefas.incrementAndGet();
				VoosOnlineUtils.executar(new Runnable() {
					public void run() {
						try {
							NegocioFacade.carregarAtualizacaoDoGuia(agora);
						} catch (Exception e) {
							VoosOnlineUtils.log(e);
						} finally {
							tarefas.decrementAndGet();
							synchronized (tarefas) {
								tarefas.notify();
							}
						}
					}
				});

				// Updates the in-memory setting so the language row shows the new value after
				// notifyDataSetChanged; only the first entry with the language description is
				// changed.
				for (Configuracao c : objects)
					if (c.getDescricao().equals(TipoConfiguracao.IDIOMA.toString())) {
						c.setValor(siglaIdioma);
						break;
					}

				// A failed analytics call is only logged and does not stop the language change.
				try {
					((VoosOnlineAnalyticsApp) context.getApplication()).enviarEvento("Opcoes",
							"Idioma", idioma.getSigla());
				} catch (Exception e) {
					VoosOnlineUtils.log(e);
				}

				/* aguarda terminar */
				try {
					// Waits on this thread in 500 ms slices while steps remain, for about 3
					// seconds after the click at most. Example: if the steps finish at 1.2 s the
					// loop ends then; if one hangs, it ends once 3000 ms have passed and the list
					// is refreshed with whatever has loaded.
					synchronized (tarefas) {
						while (tarefas.get() > 0
								&& (System.currentTimeMillis() - inicioClick < 3000))
							tarefas.wait(500);
					}
				} catch (InterruptedException e) {
					VoosOnlineUtils.log(e);
				}

				notifyDataSetChanged();
				context.getSupportActionBar().setTitle(
						VoosOnlineUtils.makeTypefacedText(
								VoosOnlineUtils.getTexto("TITULO_CONFIGURACOES"),
								VoosOnlineTypeface.UBUNTU, context.getAssets()));

				// Rebuilds the dialog so its title and entries use the texts of the new language.
				buildDialogIdiomas(context, objects);
			}
		});
		idiomaDialog = builder.create();
	}

	@Override
	@SuppressLint("ViewHolder")
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is ignored, hence the lint
		// suppression, so no listener or visibility from another setting is carried into this row.
		View view = inflater.inflate(resourceId, parent, false);
		VoosOnlineUtils.setTypefaceById(view, VoosOnlineTypeface.UBUNTU.getTypeface(assetManager),
				R.id.texto_descricao, R.id.texto_valor, R.id.check_valor);

		TextView descricao = (TextView) view.findViewById(R.id.texto_descricao);
		TextView valorDescricao = (TextView) view.findViewById(R.id.texto_valor);

		Configuracao configuracao = getItem(position);
		// The setting's type is found from its description string, and that type's description
		// selects the label text.
		TipoConfiguracao tipo = TipoConfiguracao.getConfiguracaoPorDescricao(configuracao
				.getDescricao());
		descricao.setText(VoosOnlineUtils.getTexto(tipo.getDescricao()));

		// Types other than language and network status leave the value text as the layout defines
		// it.
		if (tipo == TipoConfiguracao.IDIOMA) {
			String idioma = configuracao.getValor();
			// An empty or null saved value is shown as Portuguese.
			TipoIdioma tipoIdioma = VoosOnlineUtils.isNullOrEmpty(idioma) ? TipoIdioma.PORTUGUES
					: TipoIdioma.getIdiomaPorSigla(idioma);
			valorDescricao.setVisibility(View.VISIBLE);
			valorDescricao.setText(VoosOnlineUtils.getTexto(tipoIdioma.getDescricao()));
			valorDescricao.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					idiomaDialog.show();
				}
			});
		} else if (tipo == TipoConfiguracao.STATUS_REDE) {
			valorDescricao.setVisibility(View.VISIBLE);
			if (isConnected) {
				valorDescricao.setTextColor(idCorTextConectado);
				valorDescricao.setText(VoosOnlineUtils.getTexto("CONFIGURACOES_STATUS_REDE_CONECTADO"));
			} else {
				valorDescricao.setTextColor(Color.RED);
				valorDescricao.setText(VoosOnlineUtils.getTexto("CONFIGURACOES_STATUS_REDE_DESCONECTADO"));
			}
		}

		return view;
	}

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}
}
