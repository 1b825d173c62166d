/*
 * Wraps the flight REST service as a set of static calls. Each public query fills one of the URL
 * templates with String.format, sends it as an HTTP GET through executarHttpGet, and turns the
 * JSON reply into a response object via lerString. The shared static field urlBaseRest holds the
 * base address: only consultarAtualizacoes picks it, by trying each entry of URL_BASES_REST in
 * order, and every other query reuses it. Any failure during a query is rethrown as RestException.
 * downloadByHttpGet uses the same request handling but returns raw bytes for any full URL.
 */
package br.gov.cyraren.android.voos.rest;

import br.gov.cyraren.android.voos.rest.dominio.RespostaAeroportos;
import br.gov.cyraren.android.voos.rest.dominio.RespostaAtualizacoes;
import br.gov.cyraren.android.voos.rest.dominio.RespostaCompanhias;
import br.gov.cyraren.android.voos.rest.dominio.RespostaDetalhesDoAeroporto;
import br.gov.cyraren.android.voos.rest.dominio.RespostaDetalhesDoVoo;
import br.gov.cyraren.android.voos.rest.dominio.RespostaGuiaDoPassageiro;
import br.gov.cyraren.android.voos.rest.dominio.RespostaPadrao;
import br.gov.cyraren.android.voos.rest.dominio.RespostaRegistro;
import br.gov.cyraren.android.voos.rest.dominio.RespostaVoos;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>Facade para conexão com os serviços REST.</p>
 */
public class VoosOnlineRestFacade {

	// endereços alternativos caso os servidores estejam fora; a propriedade cyraren.voos.url aponta
	// para outro servidor
	private static final String[] URL_BASES_REST = {
		System.getProperty("cyraren.voos.url", "https://servicos.cyraren.gov.br/voosintegracao/servicos/VoosOnlineService.svc/json/"),
	};
	
	// endereço utilizado atualmente
	private static String urlBaseRest = URL_BASES_REST[0];
	
	/**
	 * Each template is appended to a base address and filled by position, so the order of %s must
	 * match the argument order in the calling method; for example, the favorite templates put
	 * idUsuario first, while the others start with idioma.
	 */
	private static final String URL_CONSULTAR_ATUALIZACOES = "ConsultarAtualizacoes?idioma=%s";
	private static final String URL_CONSULTAR_DETALHES_DO_AEROPORTO = "ConsultarDetalhesDoAeroporto?idioma=%s&sigla=%s";
	/**
	 * Eight placeholders, filled in this order: idioma, flight number, departure code, arrival
	 * code, airline code, encoded date, user id and the "true"/"false" boarding filter.
	 */
	private static final String URL_CONSULTAR_DETALHES_DO_VOO = "ConsultarDetalhesDoVoo?idioma=%s&numeroDoVoo=%s&siglaAeroportoPartida=%s&siglaAeroportoChegada=%s&siglaCompanhia=%s&dataDoVoo=%s&idUsuario=%s&filtraEmbarque=%s";
	private static final String URL_DESMARCAR_VOO_FAVORITO = "DesmarcarVooFavorito?idUsuario=%s&idioma=%s&numeroDoVoo=%s&siglaAeroportoPartida=%s&siglaAeroportoChegada=%s&siglaCompanhia=%s&dataDoVoo=%s";
	private static final String URL_MARCAR_VOO_FAVORITO = "MarcarVooFavorito?idUsuario=%s&idioma=%s&numeroDoVoo=%s&siglaAeroportoPartida=%s&siglaAeroportoChegada=%s&siglaCompanhia=%s&dataDoVoo=%s";
	private static final String URL_PESQUISAR_FAVORITOS = "PesquisarFavoritos?idioma=%s&idUsuario=%s&filtraEmbarque=%s";
	private static final String URL_PESQUISAR_VOOS = "PesquisarVoos?idioma=%s&texto=%s&siglaAeroporto=%s&filtraEmbarque=%s&filtraDesembarque=%s&idUsuario=%s";
	private static final String URL_RECUPERAR_AEROPORTOS = "RecuperarAeroportos?idioma=%s";
	private static final String URL_RECUPERAR_COMPANHIAS = "RecuperarCompanhias?idioma=%s";
	private static final String URL_RECUPERAR_GUIA_DO_PASSAGEIRO = "RecuperarGuiaDoPassageiro?idioma=%s";
	/**
	 * Only two placeholders; tipoDispositivo is fixed in the text, so every registration reports
	 * the same device type.
	 */
	private static final String URL_REGISTRAR_USUARIO = "RegistrarUsuario?idioma=%s&token=%s&tipoDispositivo=android";

	/**
	 * <p>Consulta as atualizações disponíveis para os dados remotos.</p>
	 */
	public static final RespostaAtualizacoes consultarAtualizacoes() throws RestException {
		// Holds the parsed reply of the current attempt; it is reassigned on each pass of the
		// loop.
		JSONObject jsonResposta;
		
		// tenta em cada URL até a primeira funcionar
		for (final String urlBase: URL_BASES_REST)
			try {
				// The base comes from the loop variable, not from urlBaseRest, so each candidate
				// address is tested on its own; a language such as "pt" is sent as idioma=PT.
				final String respostaJson = executarHttpGet(String.format(Locale.US,
						urlBase + URL_CONSULTAR_ATUALIZACOES,
						VoosOnlineUtils.getIdiomaAtual().toUpperCase(Locale.US)));

				// A reply that is not a JSON object throws here, and the catch below then moves on
				// to the next address.
				jsonResposta = new JSONObject(respostaJson);

				// The three ultimaAtualizacao fields are kept as the server's strings; they are
				// not parsed as dates here.
				RespostaAtualizacoes resposta = new RespostaAtualizacoes(
						lerString(jsonResposta, "mensagem"),
						lerString(jsonResposta, "status"),
						lerString(jsonResposta, "ultimaAtualizacaoAeroportos"),
						lerString(jsonResposta, "ultimaAtualizacaoCompanhias"),
						lerString(jsonResposta, "ultimaAtualizacaoGuiaDoPassageiro"));

				// Stores the address that answered, so every later query in this class goes to
				// this same server.
				urlBaseRest = urlBase;
				return resposta;
				
			} catch (Exception e) {
				// segue para a próxima URL
			}

		// When every address fails, the base goes back to the first entry and the causes of each
		// attempt are dropped, so the thrown exception carries no cause.
		urlBaseRest = URL_BASES_REST[0];
		throw new RestException();
	}

	/**
	 * <p>Consulta detalhes de um aeroporto, como tempo, temperatura.</p>
	 */
	public static final RespostaDetalhesDoAeroporto consultarDetalhesDoAeroporto(String sigla) throws RestException {
		// Holds the parsed reply; it is used only inside the try block.
		JSONObject jsonResposta;

		// Network, HTTP status and JSON errors all reach the single catch and are wrapped with
		// their cause.
		try {
			// A null sigla gives an empty value ("sigla="); any other sigla is upper-cased, so
			// "bsb" is sent as "BSB".
			final String respostaJson = executarHttpGet(String.format(Locale.US,
					urlBaseRest + URL_CONSULTAR_DETALHES_DO_AEROPORTO,
					VoosOnlineUtils.getIdiomaAtual().toUpperCase(Locale.US), sigla == null ? "" : sigla.toUpperCase(Locale.US)));
			
			// A reply that is not a JSON object fails here and is wrapped as RestException.
			jsonResposta = new JSONObject(respostaJson);
			
			// Missing keys arrive as empty strings and JSON nulls arrive as null, both through
			// lerString.
			return new RespostaDetalhesDoAeroporto(
					lerString(jsonResposta, "mensagem"),
					lerString(jsonResposta, "status"),
					lerString(jsonResposta, "condicoesMeteorologicas"),
					lerString(jsonResposta, "id"),
					lerString(jsonResposta, "sigla"),
					lerString(jsonResposta, "situacao"),
					lerString(jsonResposta, "temperatura"));

		} catch (Exception e) {
			throw new RestException(e);
		}
	}

	/**
	 * <p>Consulta detalhes de um voo, como horário de partida, situação.</p>
	 */
	public static final RespostaDetalhesDoVoo consultarDetalhesDoVoo(String numeroDoVoo,
			String siglaAeroportoPartida, String siglaAeroportoChegada, String siglaCompanhia,
			String dataDoVoo, String idUsuario, boolean filtraEmbarque) throws RestException {
		// Holds the parsed reply; it is used only inside the try block.
		JSONObject jsonResposta;

		// Each null argument below becomes an empty query value, so the request is still sent with
		// every parameter present.
		try {
			// Only the date is URL-encoded, because it may contain characters such as "/" or
			// spaces; these become %2F and +. The other codes are only upper-cased.
			final String respostaJson = executarHttpGet(String.format(Locale.US,
					urlBaseRest + URL_CONSULTAR_DETALHES_DO_VOO,
					VoosOnlineUtils.getIdiomaAtual().toUpperCase(Locale.US),
					numeroDoVoo == null ? "" : numeroDoVoo.toUpperCase(Locale.US),
					siglaAeroportoPartida == null ? "" : siglaAeroportoPartida.toUpperCase(Locale.US),
					siglaAeroportoChegada == null ? "" : siglaAeroportoChegada.toUpperCase(Locale.US),
					siglaCompanhia == null ? "" : siglaCompanhia.toUpperCase(Locale.US),
					dataDoVoo == null ? "" : URLEncoder.encode(dataDoVoo.toUpperCase(Locale.US), "UTF-8"),
					idUsuario == null ? "" : idUsuario.toUpperCase(Locale.US),
					String.valueOf(filtraEmbarque)));

			// A body that is not a JSON object throws here and is wrapped as RestException.
			jsonResposta = new JSONObject(respostaJson);

			// The "Alterado" fields and vooFoiMarcadoComoFavorito come back as raw strings;
			// callers decide how to read them.
			return new RespostaDetalhesDoVoo(
					lerString(jsonResposta, "mensagem"),
					lerString(jsonResposta, "status"),
					lerString(jsonResposta, "aeroportoDeDestino"),
					lerString(jsonResposta, "aeroportoDeOrigem"),
					lerString(jsonResposta, "companhiaAerea"),
					lerString(jsonResposta, "condicaoMeteorologicaNaOrigem"),
					lerString(jsonResposta, "condicaoMeteorologicaNoDestino"),
					lerString(jsonResposta, "dataDaUltimaAtualizacao"),
					lerString(jsonResposta, "duracaoDoVoo"),
					lerString(jsonResposta, "horarioDeDesembarque"),
					lerString(jsonResposta, "horarioDeEmbarque"),
					lerString(jsonResposta, "numeroDoVoo"),
					lerString(jsonResposta, "portaoDeEmbarque"),
					lerString(jsonResposta, "situacaoDoVoo"),
					lerString(jsonResposta, "temperaturaNaOrigem"),
					lerString(jsonResposta, "temperaturaNoDestino"),
					lerString(jsonResposta, "terminalDeEmbarque"),
					lerString(jsonResposta, "vooFoiMarcadoComoFavorito"),
					lerString(jsonResposta, "duracaoDoVooAlterada"),
					lerString(jsonResposta, "horarioDeDesembarqueAlterado"),
					lerString(jsonResposta, "horarioDeEmbarqueAlterado"),
					lerString(jsonResposta, "portaoDeEmbarqueAlterado"),
					lerString(jsonResposta, "terminalDeEmbarqueAlterado"));

		} catch (Exception e) {
			// Wraps every failure, including encoding and JSON errors, keeping the original cause.
			throw new RestException(e);
		}
	}

	/**
	 * <p>Desmarca um voo como favorito.</p>
	 */
	public static final RespostaPadrao desmarcarVooFavorito(
			String idUsuario,
			String numeroDoVoo,
			String siglaAeroportoPartida,
			String siglaAeroportoChegada,
			String siglaCompanhia,
			String dataDoVoo) throws RestException {
		// Holds the parsed reply; it is used only inside the try block.
		JSONObject jsonResposta;

		// Any failure in building the URL, the request or the parse is caught below and wrapped.
		try {
			// The arguments follow the template order: idUsuario comes before idioma here, unlike
			// in the detail queries.
			final String respostaJson = executarHttpGet(String.format(
					urlBaseRest + URL_DESMARCAR_VOO_FAVORITO,
					idUsuario == null ? "" : idUsuario.toUpperCase(Locale.US),
					VoosOnlineUtils.getIdiomaAtual().toUpperCase(Locale.US),
					numeroDoVoo == null ? "" : numeroDoVoo.toUpperCase(Locale.US),
					siglaAeroportoPartida == null ? "" : siglaAeroportoPartida.toUpperCase(Locale.US),
					siglaAeroportoChegada == null ? "" : siglaAeroportoChegada.toUpperCase(Locale.US),
					siglaCompanhia == null ? "" : siglaCompanhia.toUpperCase(Locale.US),
					dataDoVoo == null ? "" : URLEncoder.encode(dataDoVoo.toUpperCase(Locale.US), "UTF-8")));
			
			// A body that is not a JSON object throws here and is wrapped as RestException.
			jsonResposta = new JSONObject(respostaJson);

			// Only mensagem and status are read; the outcome of the unmark is left to how callers
			// read status.
			return new RespostaPadrao(
					lerString(jsonResposta, "mensagem"),
					lerString(jsonResposta, "status"));

		} catch (Exception e) {
			// Wraps every failure with its cause.
			throw new RestException(e);
		}
	}

	/**
	 * <p>Marca um voo como favorito.</p>
	 */
	public static final RespostaPadrao marcarVooFavorito(String idUsuario, String numeroDoVoo,
			String siglaAeroportoPartida, String siglaAeroportoChegada, String siglaCompanhia,
			String dataDoVoo) throws RestException {
		// Holds the parsed reply; it is used only inside the try block.
		JSONObject jsonResposta;

		// Any failure in building the URL, the request or the parse is caught below and wrapped.
		try {
			// Same parameters and order as desmarcarVooFavorito; only the service operation in the
			// template differs.
			final String respostaJson = executarHttpGet(String.format(Locale.US,
					urlBaseRest + URL_MARCAR_VOO_FAVORITO,
					idUsuario == null ? "" : idUsuario.toUpperCase(Locale.US),
					VoosOnlineUtils.getIdiomaAtual().toUpperCase(Locale.US),
					numeroDoVoo == null ? "" : numeroDoVoo.toUpperCase(Locale.US),
					siglaAeroportoPartida == null ? "" : siglaAeroportoPartida.toUpperCase(Locale.US),
					siglaAeroportoChegada == null ? "" : siglaAeroportoChegada.toUpperCase(Locale.US),
					siglaCompanhia == null ? "" : siglaCompanhia.toUpperCase(Locale.US),
					dataDoVoo == null ? "" : URLEncoder.encode(dataDoVoo.toUpperCase(Locale.US), "UTF-8")));
			
			// A body that is not a JSON object throws here and is wrapped as RestException.
			jsonResposta = new JSONObject(respostaJson);

			// Only mensagem and status are read from the reply.
			return new RespostaPadrao(
					lerString(jsonResposta, "mensagem"),
					lerString(jsonResposta, "status"));

		} catch (Exception e) {
			// Wraps every failure with its cause.
			throw new RestException(e);
		}
	}

	/**
	 * <p>Recupera a lista de voos favoritos marcados por determinado usuário.</p>
	 */
	public static final RespostaVoos pesquisarFavoritos(String idUsuario, boolean filtraEmbarque) throws RestException {
		// Holds the parsed reply; it is used only inside the try block.
		JSONObject jsonResposta;

		// Any failure in the request or the parse is caught below and wrapped.
		try {
			// idUsuario is passed as given, without upper-casing, and the boolean is sent as the
			// text "true" or "false".
			final String respostaJson = executarHttpGet(String.format(Locale.US, urlBaseRest + URL_PESQUISAR_FAVORITOS, 
					VoosOnlineUtils.getIdiomaAtual().toUpperCase(Locale.US),
					idUsuario == null ? "" : idUsuario,
					String.valueOf(filtraEmbarque)));
			
			// A body that is not a JSON object throws here and is wrapped as RestException.
			jsonResposta = new JSONObject(respostaJson);
			
			// The list starts empty; flights are added below in the order the server sends them.
			RespostaVoos resposta = new RespostaVoos(
					lerString(jsonResposta, "mensagem"),
					lerString(jsonResposta, "status"));

			// optJSONArray gives null when the key is missing or is not an array, so the result is
			// then an empty list with no error.
			final JSONArray voos = jsonResposta.optJSONArray("voosFavoritos");

			// Skipping the loop on a missing array keeps an empty favorite list from being treated
			// as a failure.
			if (voos != null) {
				// An element that is not an object makes optJSONObject return null, lerString then
				// throws NullPointerException, and the whole call ends as RestException.
				for (int i = 0; i < voos.length(); i++)
				resposta.add(new RespostaVoos.Voo(lerString(voos.optJSONObject(i), "id"),
						lerString(voos.optJSONObject(i), "aeroportoDeDestino"),
						lerString(voos.optJSONObject(i), "aeroportoDeOrigem"),
						lerString(voos.optJSONObject(i), "companhiaAerea"),
						lerString(voos.optJSONObject(i), "horarioDeDesembarque"),
						lerString(voos.optJSONObject(i), "horarioDeEmbarque"),
						lerString(voos.optJSONObject(i), "idAeroportoDeDestino"),
						lerString(voos.optJSONObject(i), "idAeroportoDeOrigem"),
						lerString(voos.optJSONObject(i), "numeroDoVoo"),
						lerString(voos.optJSONObject(i), "situacaoDoVoo"),
						lerString(voos.optJSONObject(i), "data"),
						lerString(voos.optJSONObject(i), "vooFoiMarcadoComoFavorito")));
			}

			// The list may be empty but is never null.
			return resposta;
			
		} catch (Exception e) {
			// Wraps every failure with its cause.
			throw new RestException(e);
		}
	}

	/**
	 * <p>Faz pesquisa de voos por um texto, opcionalmente restrita a um aeroporto.</p>
	 */
	public static final RespostaVoos pesquisarVoos(String texto, String siglaAeroporto,
			boolean filtraEmbarque, boolean filtraDesembarque, String idUsuario) throws RestException {
		// Holds the parsed reply; it is used only inside the try block.
		JSONObject jsonResposta;

		// Any failure in building the URL, the request or the parse is caught below and wrapped.
		try {
			// The search text is lower-cased and then URL-encoded, so "Rio Branco" is sent as
			// "rio+branco"; a null text or airport code sends an empty value.
			final String respostaJson = executarHttpGet(String.format(Locale.US, urlBaseRest + URL_PESQUISAR_VOOS, 
					VoosOnlineUtils.getIdiomaAtual().toUpperCase(Locale.US),
					texto == null ? "" : URLEncoder.encode(texto.toLowerCase(Locale.US), "UTF-8"),
					siglaAeroporto == null ? "" : siglaAeroporto.toUpperCase(Locale.US),
					String.valueOf(filtraEmbarque),
					String.valueOf(filtraDesembarque),
					idUsuario == null ? "" : idUsuario));

			// A body that is not a JSON object throws here and is wrapped as RestException.
			jsonResposta = new JSONObject(respostaJson);

			// The list starts empty; flights are added below in the order the server sends them.
			RespostaVoos resposta = new RespostaVoos(
					lerString(jsonResposta, "mensagem"),
					lerString(jsonResposta, "status"));

			// Search results come under "voosEncontrados", not "voosFavoritos", although each
			// flight has the same fields.
			final JSONArray voos = jsonResposta.optJSONArray("voosEncontrados");

			// A missing array leaves an empty result instead of raising an error.
			if (voos != null) {
				// Each flight is mapped with the same twelve keys as in pesquisarFavoritos; a
				// non-object element makes the whole call fail.
				for (int i = 0; i < voos.length(); i++)
					resposta.add(new RespostaVoos.Voo(lerString(voos.optJSONObject(i), "id"),
						lerString(voos.optJSONObject(i), "aeroportoDeDestino"),
						lerString(voos.optJSONObject(i), "aeroportoDeOrigem"),
						lerString(voos.optJSONObject(i), "companhiaAerea"),
						lerString(voos.optJSONObject(i), "horarioDeDesembarque"),
						lerString(voos.optJSONObject(i), "horarioDeEmbarque"),
						lerString(voos.optJSONObject(i), "idAeroportoDeDestino"),
						lerString(voos.optJSONObject(i), "idAeroportoDeOrigem"),
						lerString(voos.optJSONObject(i), "numeroDoVoo"),
						lerString(voos.optJSONObject(i), "situacaoDoVoo"),
						lerString(voos.optJSONObject(i), "data"),
						lerString(voos.optJSONObject(i), "vooFoiMarcadoComoFavorito")));
			}

			// The list may be empty but is never null.
			return resposta;

		} catch (Exception e) {
			// Wraps every failure with its cause.
			throw new RestException(e);
		}
	}

	/**
	 * <p>Recupera a lista de aeroportos com informações detalhadas de cada um.</p>
	 */
	public static final RespostaAeroportos recuperarAeroportos() throws RestException {
		// Holds the parsed reply; it is used only inside the try block.
		JSONObject jsonResposta;

		// Any failure in the request or the parse is caught below and wrapped.
		try {
			// Takes only the language; the whole airport list comes back in one reply.
			final String respostaJson = executarHttpGet(String.format(
					urlBaseRest + URL_RECUPERAR_AEROPORTOS,
					VoosOnlineUtils.getIdiomaAtual().toUpperCase(Locale.US)));
			
			// A body that is not a JSON object throws here and is wrapped as RestException.
			jsonResposta = new JSONObject(respostaJson);

			// dataHoraAtualizacao is kept as the server's text, for callers to compare with what
			// consultarAtualizacoes reports.
			RespostaAeroportos resposta = new RespostaAeroportos(
					lerString(jsonResposta, "mensagem"),
					lerString(jsonResposta, "status"),
					lerString(jsonResposta, "dataHoraAtualizacao"));

			// Airport keys in this array start with a capital letter ("Id", "Sigla"), unlike the
			// top-level keys.
			final JSONArray aeroportos = jsonResposta.optJSONArray("aeroportos");

			// A missing array gives an airport list with no entries.
			if (aeroportos != null) {
				// Latitude and Longitude are kept as strings; nothing here converts them to
				// numbers.
				for (int i = 0; i < aeroportos.length(); i++)
					resposta.add(new RespostaAeroportos.Aeroporto(lerString(aeroportos.optJSONObject(i), "FraseCompartilhamento"),
							lerString(aeroportos.optJSONObject(i), "Id"),
							lerString(aeroportos.optJSONObject(i), "Imagem"),
							lerString(aeroportos.optJSONObject(i), "Nome"),
							lerString(aeroportos.optJSONObject(i), "NomeReduzido"),
							lerString(aeroportos.optJSONObject(i), "NomeLocalidade"),
							lerString(aeroportos.optJSONObject(i), "NomePais"),
							lerString(aeroportos.optJSONObject(i), "Sigla"),
							lerString(aeroportos.optJSONObject(i), "TituloFraseCompartilhamento"),
							lerString(aeroportos.optJSONObject(i), "Latitude"),
							lerString(aeroportos.optJSONObject(i), "Longitude")));
			}
			
			// The list may be empty but is never null.
			return resposta;
			
		} catch (Exception e) {
			// Wraps every failure with its cause.
			throw new RestException(e);
		}
	}

	/**
	 * <p>Recupera a lista de companhias com informações detalhadas de cada uma.</p>
	 */
	public static final RespostaCompanhias recuperarCompanhias() throws RestException {
		// Holds the parsed reply; it is used only inside the try block.
		JSONObject jsonResposta;

		// Any failure in the request or the parse is caught below and wrapped.
		try {
			final String respostaJson = executarHttpGet(String.format(
					urlBaseRest + URL_RECUPERAR_COMPANHIAS,
					VoosOnlineUtils.getIdiomaAtual().toUpperCase(Locale.US)));
			
			// A body that is not a JSON object throws here and is wrapped as RestException.
			jsonResposta = new JSONObject(respostaJson);
			
			// Built before the list is read, so a reply with no "companhias" key still carries
			// mensagem, status and its timestamp.
			RespostaCompanhias resposta = new RespostaCompanhias(
					lerString(jsonResposta, "mensagem"),
					lerString(jsonResposta, "status"),
					lerString(jsonResposta, "dataHoraAtualizacao"));

			// Gives null when the key is missing or is not an array.
			final JSONArray companhias = jsonResposta.optJSONArray("companhias");

			if (companhias != null) {
				// Three capitalized keys per airline; a non-object element makes the whole call
				// fail.
				for (int i = 0; i < companhias.length(); i++)
					resposta.add(new RespostaCompanhias.Companhia(lerString(companhias.optJSONObject(i), "Logo"),
							lerString(companhias.optJSONObject(i), "Nome"),
							lerString(companhias.optJSONObject(i), "Sigla")));			
			}

			// The list may be empty but is never null.
			return resposta;
			
		} catch (Exception e) {
			// Wraps every failure with its cause.
			throw new RestException(e);
		}
	}

	/**
	 * <p>Recupera o "Guia do Passageiro", com seções e itens informativos para o passageiro.</p>
	 */
	public static final RespostaGuiaDoPassageiro recuperarGuiaDoPassageiro() throws RestException {
		// Holds the parsed reply; it is used only inside the try block.
		JSONObject jsonResposta;

		// Any failure in the request or the parse is caught below and wrapped.
		try {
			final String respostaJson =
					executarHttpGet(String.format(
							urlBaseRest + URL_RECUPERAR_GUIA_DO_PASSAGEIRO,
							VoosOnlineUtils.getIdiomaAtual().toUpperCase(Locale.US)));
			
			// A body that is not a JSON object throws here and is wrapped as RestException.
			jsonResposta = new JSONObject(respostaJson);

			// Note the key "ultimaAtualizacao" here, where airports and airlines use
			// "dataHoraAtualizacao".
			RespostaGuiaDoPassageiro resposta = new RespostaGuiaDoPassageiro(
					lerString(jsonResposta, "mensagem"),
					lerString(jsonResposta, "status"),
					lerString(jsonResposta, "ultimaAtualizacao"));

			// Sections and their items form two nested levels, each read with its own index (i for
			// sections, j for items).
			final JSONArray secoes = jsonResposta.optJSONArray("secoes");

			if (secoes != null) {
				for (int i = 0; i < secoes.length(); i++) {
					// A non-object entry gives null here, and the next line then throws, which
					// fails the whole call.
					final JSONObject jsonSecao = secoes.optJSONObject(i);
					RespostaGuiaDoPassageiro.Secao secao = new RespostaGuiaDoPassageiro.Secao(lerString(jsonSecao, "Icone"), lerString(jsonSecao, "Nome"));

					// Gives null when a section has no "Itens" array; the section is then kept
					// with no items.
					final JSONArray itens = jsonSecao.optJSONArray("Itens");

					if (itens != null) {
						for (int j = 0; j < itens.length(); j++)
							secao.add(new RespostaGuiaDoPassageiro.Item(lerString(itens.optJSONObject(j), "Texto"), lerString(itens.optJSONObject(j), "Titulo")));
					}

					// Added only after all its items are filled, so each section holds its items
					// in the server's order.
					resposta.add(secao);
				}
			}

			// The section list may be empty but is never null.
			return resposta;

		} catch (Exception e) {
			// Wraps every failure with its cause.
			throw new RestException(e);
		}
	}

	/**
	 * <p>Registra o aparelho (usuário) com o token informado.</p>
	 */
	public static final RespostaRegistro registrarUsuario(String token) throws RestException {

		// Holds the parsed reply; it is used only inside the try block.
		JSONObject jsonResposta;

		// Any failure in the request or the parse is caught below and wrapped.
		try {
			// The token is placed in the query as given, with no case change or URL encoding; a
			// null token sends "token=".
			final String respostaJson = executarHttpGet(String.format(
					urlBaseRest + URL_REGISTRAR_USUARIO,
					VoosOnlineUtils.getIdiomaAtual().toUpperCase(Locale.US),
					token == null ? "" : token));
			
			// A body that is not a JSON object throws here and is wrapped as RestException.
			jsonResposta = new JSONObject(respostaJson);
			
			// The idUsuario read here is the value the favorite and search calls take as their
			// idUsuario argument.
			return new RespostaRegistro(
					lerString(jsonResposta, "mensagem"),
					lerString(jsonResposta, "status"),
					lerString(jsonResposta, "idUsuario"));

		} catch (Exception e) {
			// Wraps every failure with its cause.
			throw new RestException(e);
		}
	}

	/**
	 * <p>Lê um campo texto do JSON, retornando null quando o valor for "null".</p>
	 */
	private static final String lerString(JSONObject json, String field) {
		// optString gives "" for a missing key and the text "null" for a JSON null; a null json
		// argument throws NullPointerException.
		String s = json.optString(field);
		// Only the exact text "null" becomes null, so a missing key still returns "" and callers
		// must handle both cases.
		return s.equals("null") ? null : s;
	}

	/**
	 * <p>Processa uma requisição GET para uma URL pela interface REST do Cyraren Voos Online.</p>
	 */
	private static final String executarHttpGet(String url) throws RestException {
		// Logs the full URL, including every query parameter such as idUsuario or token.
		VoosOnlineUtils.log("Consultando URL " + url);

		// The URL must already be encoded; building the request fails here on illegal characters
		// such as unencoded spaces.
		HttpGet request = new HttpGet(url);
		HttpParams httpParams = new BasicHttpParams();

		// timeouts, em milissegundos
		HttpConnectionParams.setConnectionTimeout(httpParams, 40000);
		// The connection may take 40 s to open, and the socket then waits up to 75 s between reads
		// before it throws.
		HttpConnectionParams.setSoTimeout(httpParams, 75000);

		// A new client is made for each call and shut down in finally, so no connection is reused
		// between queries.
		HttpClient httpClient = new DefaultHttpClient(httpParams);

		try {
			// Network failures arrive as IOException and are wrapped in the catches below.
			final HttpResponse response = httpClient.execute(request);
			// Only status 200 counts as success; other 2xx codes such as 204 are rejected as well.
			final StatusLine statusLine = response.getStatusLine();
			// Read once and checked twice below: first against 200, then against 404.
			final int statusCode = statusLine.getStatusCode();

			// Any status other than 200 ends the call here, so no response body is read in that
			// case.
			if (statusCode != HttpStatus.SC_OK) {
				// A 404 gets its own message with the URL; any other code, such as 500, reports
				// the server's reason phrase.
				if (statusCode == HttpStatus.SC_NOT_FOUND)
					throw new RestException("Server not found \"" + url + "\"");

				throw new RestException("Server rejected connection with \"" + statusLine.getReasonPhrase() + "\"");
			}

			// The body is read only after the status check has passed.
			final HttpEntity entity = response.getEntity();
			// A missing body counts as a failure rather than returning an empty string.
			if (entity == null)
				throw new RestException("Server responded nothing");
			
			// The body is always decoded as UTF-8, whatever charset the response header declares.
			return EntityUtils.toString(entity, "utf-8");

		} catch (ClientProtocolException e) {
			// Protocol errors are wrapped with their cause, so callers only have to handle
			// RestException.
			throw new RestException(e);
		} catch (IOException e) {
			// Timeouts and connection errors are wrapped the same way.
			throw new RestException(e);
		} finally {
			// Errors during shutdown are ignored so they cannot hide the result or the exception
			// already on its way out.
			try {
				// Shutting down the connection manager releases this client's connections on every
				// path, success or failure.
				httpClient.getConnectionManager().shutdown();
			} catch (Exception e) {
				// não tem como tratar esse problema
			}
		}
	}
	
	/**
	 * <p>Baixa os dados de uma URL por uma requisição GET.</p>
	 */
	public static final byte[] downloadByHttpGet(String url) throws RestException {
		// Logs the full URL before the request is sent.
		VoosOnlineUtils.log("Baixando dados da URL " + url);

		// Unlike the queries, the URL here is used exactly as the caller gives it, with no base
		// address added.
		HttpGet request = new HttpGet(url);
		// Fresh parameters for each call; the client built from them is shut down in finally.
		HttpParams httpParams = new BasicHttpParams();

		// timeouts, em milissegundos
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		// The connection may take 30 s to open, and the socket then waits up to 120 s between
		// reads, allowing larger downloads than executarHttpGet.
		HttpConnectionParams.setSoTimeout(httpParams, 120000);

		// A new client is made for each download, so no connection is reused.
		HttpClient httpClient = new DefaultHttpClient(httpParams);

		try {
			// Network failures arrive as IOException and are wrapped below.
			final HttpResponse response = httpClient.execute(request);
			// The status handling is the same as in executarHttpGet.
			final StatusLine statusLine = response.getStatusLine();
			// Read once and checked twice below: first against 200, then against 404.
			final int statusCode = statusLine.getStatusCode();

			// Any status other than 200 ends the call here, so no response body is read in that
			// case.
			if (statusCode != HttpStatus.SC_OK) {
				// A 404 gets its own message with the URL; any other code reports the server's
				// reason phrase.
				if (statusCode == HttpStatus.SC_NOT_FOUND)
					throw new RestException("Server not found \"" + url + "\"");

				throw new RestException("Server rejected connection with \"" + statusLine.getReasonPhrase() + "\"");
			}

			// The body is read only after the status check has passed.
			final HttpEntity entity = response.getEntity();
			// A missing body counts as a failure rather than returning an empty array.
			if (entity == null)
				throw new RestException("Server responded nothing");
			
			// The whole body is read into memory as raw bytes, with no charset decoding.
			return EntityUtils.toByteArray(entity);

		} catch (ClientProtocolException e) {
			// Protocol errors are wrapped with their cause.
			throw new RestException(e);
		} catch (IOException e) {
			// Timeouts and connection errors are wrapped the same way.
			throw new RestException(e);
		} finally {
			// Errors during shutdown are ignored so they cannot hide the result or the exception
			// already on its way out.
			try {
				// Releases this client's connections whether the download succeeded or failed.
				httpClient.getConnectionManager().shutdown();
			} catch (Exception e) {
				// não tem como tratar esse problema
			}
		}
	}
}
