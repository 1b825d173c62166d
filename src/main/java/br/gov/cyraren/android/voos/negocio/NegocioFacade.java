/*
 * Runs the app's data rules on top of the REST facade and the DAOs. consultarAtualizacoes compares
 * the server's update dates with those in the single Metadados row and reloads only the stale
 * sets. Each loader follows the same order: fetch, check the status, insert all rows with one
 * shared timestamp inside a transaction, delete rows older than that timestamp, commit, and finish
 * in finally, then download images outside the transaction. Phone registration stores the server's
 * user id in Metadados and the push token in separate preferences.
 */
package br.gov.cyraren.android.voos.negocio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import br.gov.cyraren.R;
import br.gov.cyraren.android.voos.SplashActivity;
import br.gov.cyraren.android.voos.modelo.Aeroporto;
import br.gov.cyraren.android.voos.modelo.CompanhiaAerea;
import br.gov.cyraren.android.voos.modelo.ConteudoGuia;
import br.gov.cyraren.android.voos.modelo.Metadados;
import br.gov.cyraren.android.voos.modelo.SecaoGuia;
import br.gov.cyraren.android.voos.persistencia.PersistenceFacade;
import br.gov.cyraren.android.voos.persistencia.PersistenceManager;
import br.gov.cyraren.android.voos.rest.RestException;
import br.gov.cyraren.android.voos.rest.VoosOnlineRestFacade;
import br.gov.cyraren.android.voos.rest.dominio.RespostaAeroportos;
import br.gov.cyraren.android.voos.rest.dominio.RespostaAtualizacoes;
import br.gov.cyraren.android.voos.rest.dominio.RespostaCompanhias;
import br.gov.cyraren.android.voos.rest.dominio.RespostaGuiaDoPassageiro;
import br.gov.cyraren.android.voos.rest.dominio.RespostaPadrao;
import br.gov.cyraren.android.voos.rest.dominio.RespostaRegistro;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Regras de negócio: atualização dos dados do servidor, registro do telefone e consultas à base
 * local, sempre pelos DAOs de PersistenceFacade.
 */
public final class NegocioFacade {

	/** Identificador do remetente das mensagens push; uma configuração, não uma credencial. */
	private static final String ID_REMETENTE_GCM = "voos-online";

	/** Os metadados ficam em uma única linha. */
	private static final Long ID_METADADOS = 1L;

	/**
	 * Only static methods; no instances.
	 */
	private NegocioFacade() {
	}

	/**
	 * Compara as datas de atualização do servidor com as gravadas em Metadados e recarrega os
	 * aeroportos, as companhias e o guia que mudaram, com suas imagens, nas alturas informadas.
	 */
	public static void consultarAtualizacoes(Context context, float alturaLogo, float alturaAeroporto, float alturaIconeGuia)
			throws RestException, PersistenceManager.PersistenciaException {
		// A reply without status "ok" throws here, before anything is written.
		final RespostaAtualizacoes atualizacoes = VoosOnlineRestFacade.consultarAtualizacoes();
		verificarStatus(atualizacoes);

		// May be a fresh, unsaved record; the single update at the end writes it.
		final Metadados metadados = recuperarMetadados();
		// One instant serves as the load timestamp for all three sets and as the fallback for a
		// missing server date.
		final Calendar agora = Calendar.getInstance();

		final Calendar dataAeroportos = lerData(atualizacoes.getUltimaAtualizacaoAeroportos(), agora);
		if (precisaAtualizar(metadados.getDataAtualizacaoAeroportos(), dataAeroportos)) {
			carregarAtualizacaoAeroportos(context, alturaAeroporto, agora);
			// The date is recorded only after the load returns. If a later section throws, the
			// update below is skipped, so sections already reloaded in this call are reloaded
			// again on the next call.
			metadados.setDataAtualizacaoAeroportos(dataAeroportos);
		}

		final Calendar dataCias = lerData(atualizacoes.getUltimaAtualizacaoCompanhias(), agora);
		if (precisaAtualizar(metadados.getDataAtualizacaoCias(), dataCias)) {
			carregarAtualizacaoCompanhias(context, alturaLogo, agora);
			metadados.setDataAtualizacaoCias(dataCias);
		}

		final Calendar dataGuia = lerData(atualizacoes.getUltimaAtualizacaoGuiaDoPassageiro(), agora);
		if (precisaAtualizar(metadados.getDataAtualizacaoGuia(), dataGuia)) {
			carregarAtualizacaoDoGuia(context, alturaIconeGuia, agora);
			metadados.setDataAtualizacaoGuia(dataGuia);
		}

		// One update saves all three dates together.
		PersistenceFacade.getMetadadosDao().update(metadados);
	}

	/**
	 * Recarrega os aeroportos no idioma atual, gravados com a data informada; os gravados antes
	 * dela são removidos. As imagens ficam no diretório privado "aero", como sigla_id.
	 */
	public static void carregarAtualizacaoAeroportos(Context context, float altura, Calendar agora)
			throws RestException, PersistenceManager.PersistenciaException {
		final RespostaAeroportos resposta = VoosOnlineRestFacade.recuperarAeroportos();
		verificarStatus(resposta);

		// Loaded airports are kept here so their images can be downloaded after the commit, not
		// while the transaction is open.
		final List<Aeroporto> aeroportos = new ArrayList<Aeroporto>();
		// If anything throws before commitTransaction, the finally still calls finishTransaction
		// and the commit is skipped.
		iniciarTransacao();
		try {
			for (RespostaAeroportos.Aeroporto a : resposta.getAeroportos()) {
				final Aeroporto aeroporto = new Aeroporto();
				aeroporto.setFraseCompartilhamento(a.getFraseCompartilhamento());
				aeroporto.setIdAeroporto(a.getId());
				aeroporto.setUrlImagem(a.getImagem());
				aeroporto.setNome(a.getNome());
				aeroporto.setNomeReduzido(a.getNomeReduzido());
				aeroporto.setNomeLocalidade(a.getNomeLocalidade());
				aeroporto.setNomePais(a.getNomePais());
				aeroporto.setSigla(a.getSigla());
				aeroporto.setTituloFraseCompartilhamento(a.getTituloFraseCompartilhamento());
				// Blank or unreadable coordinates become null instead of failing the load.
				aeroporto.setLatitude(lerCoordenada(a.getLatitude()));
				aeroporto.setLongitude(lerCoordenada(a.getLongitude()));
				aeroporto.setIdioma(VoosOnlineUtils.getIdiomaAtual());
				aeroporto.setDataDeGravacao(agora);
				PersistenceFacade.getAeroportoDao().insert(aeroporto);
				aeroportos.add(aeroporto);
			}
			// New rows were inserted with agora, so only rows from earlier loads are older than
			// it; this step leaves just this load's airports.
			PersistenceFacade.getAeroportoDao().removerPorDataDeGravacaoAnteriorA(agora);
			PersistenceFacade.commitTransaction();
		} finally {
			PersistenceFacade.finishTransaction();
		}

		// Images are fetched only after the commit, and a failed image is only logged, so the
		// saved rows stay in place.
		final File diretorio = context.getDir("aero", Context.MODE_PRIVATE);
		// Uses the file name sigla_idAeroporto, so a new load overwrites the previous file of the
		// same airport.
		for (Aeroporto aeroporto : aeroportos)
			baixarImagem(aeroporto.getUrlImagem(), new File(diretorio, aeroporto.getSigla() + "_" + aeroporto.getIdAeroporto()), altura);
	}

	/**
	 * Recarrega as companhias aéreas; os logos ficam no diretório privado "cia", com a sigla como
	 * nome.
	 */
	private static void carregarAtualizacaoCompanhias(Context context, float altura, Calendar agora)
			throws RestException, PersistenceManager.PersistenciaException {
		final RespostaCompanhias resposta = VoosOnlineRestFacade.recuperarCompanhias();
		verificarStatus(resposta);

		final List<CompanhiaAerea> companhias = new ArrayList<CompanhiaAerea>();
		// Same transaction pattern as the airports: insert with agora, delete older rows, commit,
		// finish in finally.
		iniciarTransacao();
		try {
			for (RespostaCompanhias.Companhia c : resposta.getCompanhias()) {
				final CompanhiaAerea companhia = new CompanhiaAerea();
				companhia.setUrlLogo(c.getLogo());
				companhia.setNome(c.getNome());
				companhia.setSigla(c.getSigla());
				companhia.setDataDeGravacao(agora);
				PersistenceFacade.getCompanhiaAereaDao().insert(companhia);
				companhias.add(companhia);
			}
			PersistenceFacade.getCompanhiaAereaDao().removerPorDataDeGravacaoAnteriorA(agora);
			PersistenceFacade.commitTransaction();
		} finally {
			PersistenceFacade.finishTransaction();
		}

		final File diretorio = context.getDir("cia", Context.MODE_PRIVATE);
		for (CompanhiaAerea companhia : companhias)
			baixarImagem(companhia.getUrlLogo(), new File(diretorio, companhia.getSigla()), altura);
	}

	/**
	 * Recarrega o guia do passageiro no idioma atual, com os ícones das seções na altura de
	 * R.dimen.altura_icone_guia.
	 */
	public static void carregarAtualizacaoDoGuia(Calendar agora) throws RestException, PersistenceManager.PersistenciaException {
		// With null, getContextSafely returns the application context stored by
		// inicializarSistema, which must have run first.
		final Context context = VoosOnlineUtils.getContextSafely(null);
		carregarAtualizacaoDoGuia(context, context.getResources().getDimension(R.dimen.altura_icone_guia), agora);
	}

	/**
	 * Os ícones das seções ficam no diretório privado "guia", como id_img.
	 */
	private static void carregarAtualizacaoDoGuia(Context context, float altura, Calendar agora)
			throws RestException, PersistenceManager.PersistenciaException {
		final RespostaGuiaDoPassageiro resposta = VoosOnlineRestFacade.recuperarGuiaDoPassageiro();
		verificarStatus(resposta);

		final List<SecaoGuia> secoes = new ArrayList<SecaoGuia>();
		iniciarTransacao();
		try {
			for (RespostaGuiaDoPassageiro.Secao s : resposta.getSecoes()) {
				final SecaoGuia secao = new SecaoGuia();
				secao.setNome(s.getNome());
				secao.setUrlIcone(s.getIcone());
				secao.setDataDeGravacao(agora);
				// The items below read secao.getId() right after this insert, so they depend on
				// the insert giving the section its id.
				PersistenceFacade.getSecaoGuiaDao().insert(secao);
				secoes.add(secao);

				for (RespostaGuiaDoPassageiro.Item item : s.getItens()) {
					final ConteudoGuia conteudo = new ConteudoGuia();
					conteudo.setTitulo(item.getTitulo());
					conteudo.setTexto(item.getTexto());
					conteudo.setIdSecao(secao.getId());
					conteudo.setDataDeGravacao(agora);
					PersistenceFacade.getConteudoGuiaDao().insert(conteudo);
				}
			}
			// Sections and items are pruned with the same agora, so both tables keep only this
			// load.
			PersistenceFacade.getSecaoGuiaDao().removerPorDataDeGravacaoAnteriorA(agora);
			PersistenceFacade.getConteudoGuiaDao().removerPorDataDeGravacaoAnteriorA(agora);
			PersistenceFacade.commitTransaction();
		} finally {
			PersistenceFacade.finishTransaction();
		}

		final File diretorio = context.getDir("guia", Context.MODE_PRIVATE);
		// Icons are named by the section's row id plus "_img", so they follow the ids of the
		// current load.
		for (SecaoGuia secao : secoes)
			baixarImagem(secao.getUrlIcone(), new File(diretorio, secao.getId() + "_img"), altura);
	}

	/**
	 * Os dados estão carregados quando aeroportos, companhias e guia já foram gravados uma vez.
	 */
	public static boolean isDadosCarregados() throws PersistenceManager.PersistenciaException {
		final Metadados metadados = recuperarMetadados();
		// False as long as any of the three dates is null, as on a record that was never saved.
		return metadados.getDataAtualizacaoAeroportos() != null
				&& metadados.getDataAtualizacaoCias() != null
				&& metadados.getDataAtualizacaoGuia() != null;
	}

	public static boolean isTutorialVisto() throws PersistenceManager.PersistenciaException {
		return recuperarMetadados().isTutorialVisto();
	}

	public static void marcarTutorialVisto() throws PersistenceManager.PersistenciaException {
		final Metadados metadados = recuperarMetadados();
		// Reads the current row or a new one, sets the flag and writes it with update, so the
		// other fields are kept.
		metadados.setTutorialVisto(true);
		PersistenceFacade.getMetadadosDao().update(metadados);
	}

	/**
	 * Obtém o token de push e registra o telefone no servidor; o id de usuário devolvido fica em
	 * Metadados, e o token com a versão do aplicativo nas preferências de GCM.
	 */
	public static void registrarTelefone(Context context, GoogleCloudMessaging gcm)
			throws IOException, RestException, PersistenceManager.PersistenciaException {
		// An IOException from register propagates unchanged, and nothing has been stored at that
		// point.
		final String token = gcm.register(ID_REMETENTE_GCM);
		final RespostaRegistro resposta = VoosOnlineRestFacade.registrarUsuario(token);
		// If the server rejects the registration, neither the user id nor the token is saved.
		verificarStatus(resposta);

		final Metadados metadados = recuperarMetadados();
		metadados.setIdRegistroUsuario(resposta.getIdUsuario());
		PersistenceFacade.getMetadadosDao().update(metadados);

		// The token and app version are written last, so a failure on the server side leaves the
		// previous values in the preferences.
		getGCMPreferences(context).edit()
			.putString("registration_id", token)
			.putInt("appVersion", getAppVersion(context))
			.commit();
	}

	public static String recuperarIdRegistroUsuario() throws PersistenceManager.PersistenciaException {
		return recuperarMetadados().getIdRegistroUsuario();
	}

	public static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The package queried is the app's own, so the exception is wrapped as an unchecked
			// one.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public static SharedPreferences getGCMPreferences(Context context) {
		// These preferences are named after SplashActivity's simple name, so they are kept apart
		// from "CyrarenPreferences".
		return context.getSharedPreferences(SplashActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	public static List<Aeroporto> pesquisarTodosAeroportos(String texto) throws PersistenceManager.PersistenciaException {
		return PersistenceFacade.getAeroportoDao().pesquisarTodosOrdenados(texto);
	}

	public static Aeroporto recuperarAeroportoPorSigla(String sigla) throws PersistenceManager.PersistenciaException {
		return PersistenceFacade.getAeroportoDao().recuperarPorSiglaOuIdentificacao(sigla);
	}

	public static CompanhiaAerea recuperarCompanhiaPorSigla(String sigla) throws PersistenceManager.PersistenciaException {
		return PersistenceFacade.getCompanhiaAereaDao().recuperarPorSigla(sigla);
	}

	public static List<SecaoGuia> recuperarSecaoGuiaPorNome(String nome) throws PersistenceManager.PersistenciaException {
		return PersistenceFacade.getSecaoGuiaDao().recuperarPorNome(nome);
	}

	public static List<ConteudoGuia> recuperarConteudoGuiaPorSecaoENome(SecaoGuia secao, String nome)
			throws PersistenceManager.PersistenciaException {
		// Requires a non-null section, since its id is read here.
		return PersistenceFacade.getConteudoGuiaDao().recuperarPorSecaoENome(secao.getId(), nome);
	}

	/**
	 * A única linha de metadados; um registro novo (ainda não gravado) enquanto não houver.
	 */
	private static Metadados recuperarMetadados() throws PersistenceManager.PersistenciaException {
		// Metadados lives in the single row with id 1.
		final Metadados metadados = PersistenceFacade.getMetadadosDao().findById(ID_METADADOS);
		if (metadados != null)
			return metadados;
		final Metadados novo = new Metadados();
		// The id is set in advance so that a later update targets row 1.
		novo.setId(ID_METADADOS);
		return novo;
	}

	private static void verificarStatus(RespostaPadrao resposta) throws RestException {
		// Case and spaces are ignored: " OK " passes, while a null status or "erro" throws with
		// the status and the message.
		if (resposta.getStatus() == null || !resposta.getStatus().trim().toLowerCase(Locale.US).equals("ok"))
			throw new RestException("Servidor respondeu " + resposta.getStatus() + ": " + resposta.getMensagem());
	}

	private static void iniciarTransacao() throws PersistenceManager.PersistenciaException {
		try {
			PersistenceFacade.startTransaction();
		} catch (InterruptedException e) {
			// Wraps the interruption so callers deal with a single persistence exception type.
			throw new PersistenceManager.PersistenciaException("", e);
		}
	}

	/**
	 * Uma data que o servidor não informa ou que não se lê vale como a de agora.
	 */
	private static Calendar lerData(String data, Calendar agora) {
		try {
			return data == null ? agora : VoosOnlineUtils.parseTimestamp(data);
		} catch (ParseException e) {
			VoosOnlineUtils.log(e);
			return agora;
		}
	}

	private static boolean precisaAtualizar(Calendar gravada, Calendar servidor) {
		// A date that was never saved always forces a reload; a server date equal to the saved one
		// does not, because after is strict.
		return gravada == null || servidor.after(gravada);
	}

	private static Double lerCoordenada(String valor) {
		try {
			// " 12.3 " is read as 12.3; blank text or "abc" gives null.
			return VoosOnlineUtils.isNullOrEmptyOrBlank(valor) ? null : Double.valueOf(valor.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Baixa a imagem e a grava em PNG na altura informada, mantendo a proporção; uma falha só fica
	 * no log, e a tela mostra o texto ou a imagem padrão no lugar.
	 */
	private static void baixarImagem(String url, File arquivo, float altura) {
		if (VoosOnlineUtils.isNullOrEmptyOrBlank(url))
			return;
		try {
			final byte[] dados = VoosOnlineRestFacade.downloadByHttpGet(url);
			final Bitmap imagem = BitmapFactory.decodeByteArray(dados, 0, dados.length);
			if (imagem == null) {
				VoosOnlineUtils.log("Imagem ilegível em " + url);
				return;
			}
			// The height is rounded and kept at least 1. Example: altura 48.6 gives 49, and a
			// 200x100 image gets width round(200*49/100f) = 98.
			final int alturaFinal = Math.max(1, Math.round(altura));
			final int larguraFinal = Math.max(1, Math.round(imagem.getWidth() * alturaFinal / (float) imagem.getHeight()));
			final Bitmap imagemFinal = Bitmap.createScaledBitmap(imagem, larguraFinal, alturaFinal, true);
			// Overwrites any previous file at the same path.
			final FileOutputStream saida = new FileOutputStream(arquivo);
			try {
				imagemFinal.compress(Bitmap.CompressFormat.PNG, 100, saida);
			} finally {
				// Closing in finally releases the file even if compress throws.
				saida.close();
			}
		} catch (RestException e) {
			VoosOnlineUtils.log(e);
		} catch (IOException e) {
			VoosOnlineUtils.log(e);
		}
	}
}
