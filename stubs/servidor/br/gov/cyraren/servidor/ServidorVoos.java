/*
 * ServidorVoos: a stand-in for the flight-information server (the "Voos Online" REST/JSON service
 * at .../voosintegracao/servicos/VoosOnlineService.svc/json/), for the tests and for the app's
 * start on this machine, where the real server cannot be reached. It is not part of the app.
 *
 * It answers the eleven GET calls of VoosOnlineRestFacade from its own data file (dados.json,
 * beside this class) and from the request, and serves plain PNG images for the URLs it names.
 * Flight times are laid relative to an anchor (the moment iniciar ran, truncated to the minute);
 * statuses are computed from the current time at each request. Users and their followed flights
 * are kept in memory only. Uses the JDK (HttpServer, java.time, ImageIO) and org.json (through
 * android-all) to read dados.json and write the answers.
 *
 * Never call System.currentTimeMillis()/nanoTime() here: under Robolectric those may return a fake
 * clock; java.time (LocalDateTime.now()) gives the real time.
 */
package br.gov.cyraren.servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor builds all state: dados.json is parsed into plain maps and lists, turned into
 * airport and flight records, and each call name is bound to a handler before the HTTP server
 * starts. Every request goes through atender, which picks a handler by the path after
 * CAMINHO_SERVICO, passes it the decoded query and a language reduced to PT, EN or ES, and wraps
 * the handler's map in a JSON answer with status and mensagem. A handler refuses a request by
 * throwing Falha, which still gives HTTP 200 with status "erro"; any other runtime exception gives
 * 500. Users, followed flights and generated images live in concurrent maps shared by the pool's
 * threads, while the loaded data is only read after construction.
 */
public final class ServidorVoos {

	/**
	 * Matched with startsWith in atender, and the rest of the path is the call name, e.g.
	 * .../json/PesquisarVoos selects PesquisarVoos.
	 */
	private static final String CAMINHO_SERVICO = "/voosintegracao/servicos/VoosOnlineService.svc/json/";
	private static final String CAMINHO_IMAGENS = "/imagens/";
	private static final DateTimeFormatter HORARIO = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
	private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
	/**
	 * Lets vooPedido accept a flight date without the year.
	 */
	private static final DateTimeFormatter DIA = DateTimeFormatter.ofPattern("dd/MM");
	/**
	 * The date part of a flight id, so the same airline and number on another day gets another id.
	 */
	private static final DateTimeFormatter DATA_ID = DateTimeFormatter.ofPattern("yyyyMMdd");
	/** Minutes before departure in which a flight is shown as boarding. */
	private static final int JANELA_EMBARQUE = 40;

	private final HttpServer http;
	private final ExecutorService executor;
	private final String urlServidor;
	private final Map<String, Object> dados;
	/**
	 * Fixed at construction; each scheduled departure is this instant plus the flight's partida
	 * minutes, so the data is always laid out around the server's start.
	 */
	private final LocalDateTime ancora;
	private final List<Aeroporto> aeroportos = new ArrayList<>();
	private final Map<String, Map<String, Object>> companhias = new LinkedHashMap<>();
	private final List<Voo> voos = new ArrayList<>();
	/**
	 * Filled once by registrarChamadas in the constructor and afterwards only read by request
	 * threads.
	 */
	private final Map<String, Chamada> chamadas = new LinkedHashMap<>();
	/**
	 * Registration token to user id; computeIfAbsent on this ConcurrentHashMap gives one id per
	 * token even when two requests race.
	 */
	private final Map<String, String> usuariosPorToken = new ConcurrentHashMap<>();
	/**
	 * User id to the set of flight ids followed; only registrarUsuario adds keys, so a missing key
	 * is how an unknown user is detected.
	 */
	private final Map<String, Set<String>> favoritos = new ConcurrentHashMap<>();
	/**
	 * Next user id to hand out; the first registered user gets 1001.
	 */
	private final AtomicInteger proximoUsuario = new AtomicInteger(1001);
	/**
	 * Encoded PNGs by file name, so each image is built once.
	 */
	private final Map<String, byte[]> imagens = new ConcurrentHashMap<>();

	/** Starts the server on 127.0.0.1 at the given port (a free one when 0) and returns it running. */
	public static ServidorVoos iniciar(int porta) {
		try {
			return new ServidorVoos(porta);
		} catch (IOException e) {
			// Turns the constructor's IOException (dados.json missing or invalid, or the port
			// cannot be bound) into an unchecked one, so callers need no throws clause.
			throw new UncheckedIOException("Nao foi possivel iniciar o ServidorVoos", e);
		}
	}

	/** Base URL of the service, e.g. http://127.0.0.1:8080/voosintegracao/servicos/VoosOnlineService.svc/json/ */
	public String getUrlBase() {
		return urlServidor + CAMINHO_SERVICO;
	}

	public void parar() {
		// A delay of 0 stops at once, without waiting for exchanges in progress; shutdownNow then
		// interrupts handler threads still running.
		http.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws InterruptedException {
		// With no argument the port is 0, so the system picks a free one; the printed URL shows
		// which.
		final ServidorVoos servidor = iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(servidor.getUrlBase());
		// Waits forever on a latch nobody counts down, keeping main alive because every thread of
		// the server is a daemon.
		new java.util.concurrent.CountDownLatch(1).await();
	}

	private ServidorVoos(int porta) throws IOException {
		// Set only when unset, so an explicit choice wins; headless mode lets BufferedImage and
		// ImageIO run without a display.
		if (System.getProperty("java.awt.headless") == null)
			System.setProperty("java.awt.headless", "true");
		// Truncated so flight times built on it fall on whole minutes, e.g. a start at 10:17:42
		// gives an anchor of 10:17:00.
		ancora = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
		// Order matters: carregarCadastros reads dados, and each Voo looks up airlines and
		// airports that must already be loaded.
		dados = carregarDados();
		carregarCadastros();
		registrarChamadas();

		// Bound to loopback only; a backlog of 0 asks for the system default.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		// A cached pool grows with concurrent requests and reuses idle threads; daemon threads
		// keep a forgotten server from holding the JVM open.
		executor = Executors.newCachedThreadPool(r -> {
			final Thread t = new Thread(r, "ServidorVoos");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		// One context for every path; atender itself routes by prefix.
		http.createContext("/", this::atender);
		// Read after binding, so with port 0 this holds the port actually chosen.
		urlServidor = "http://127.0.0.1:" + http.getAddress().getPort();
		// The HTTP dispatcher thread takes its daemon flag from the thread that starts it, so it
		// is started from a daemon thread: a forgotten server does not keep the JVM alive.
		final AtomicReference<RuntimeException> falha = new AtomicReference<>();
		final Thread partida = new Thread(() -> {
			try {
				http.start();
			} catch (RuntimeException e) {
				falha.set(e);
			}
		}, "ServidorVoos-inicio");
		partida.setDaemon(true);
		partida.start();
		try {
			// Waits for start to return so that a failure inside it can be rethrown below in the
			// caller's thread.
			partida.join();
		} catch (InterruptedException e) {
			// Keeps the interrupt flag set for the caller.
			Thread.currentThread().interrupt();
		}
		if (falha.get() != null)
			throw falha.get();
	}

	// ------------------------------------------------------------------ data

	@SuppressWarnings("unchecked")
	private static Map<String, Object> carregarDados() throws IOException {
		try (InputStream in = ServidorVoos.class.getResourceAsStream("dados.json")) {
			if (in == null)
				throw new IOException("dados.json nao encontrado ao lado de ServidorVoos.class");
			// Read whole as UTF-8 and converted once into plain collections, so nothing after this
			// touches org.json types.
			return (Map<String, Object>) java(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		} catch (JSONException e) {
			// Reported as IOException so iniciar handles a bad file the same way as a missing one.
			throw new IOException("dados.json invalido", e);
		}
	}

	/** A JSONObject / JSONArray of dados.json as Map / List, JSONObject.NULL as null. */
	private static Object java(Object v) throws JSONException {
		if (v instanceof JSONObject) {
			// Keys are copied in the order keys() yields them; values are converted recursively.
			final Map<String, Object> m = new LinkedHashMap<>();
			for (Iterator<String> k = ((JSONObject) v).keys(); k.hasNext();) {
				final String chave = k.next();
				m.put(chave, java(((JSONObject) v).get(chave)));
			}
			return m;
		}
		if (v instanceof JSONArray) {
			final List<Object> l = new ArrayList<>();
			for (int i = 0; i < ((JSONArray) v).length(); i++)
				l.add(java(((JSONArray) v).get(i)));
			return l;
		}
		// Strings, numbers and booleans pass through as org.json parsed them, which is why texto
		// and inteiro cope with any Number; JSON null becomes null, so texto reads it as an empty
		// string.
		return v == JSONObject.NULL ? null : v;
	}

	private void carregarCadastros() {
		for (Map<String, Object> a : lista(dados, "aeroportos"))
			aeroportos.add(new Aeroporto(a));
		// Airlines are keyed by sigla, so a later entry with the same sigla replaces an earlier
		// one.
		for (Map<String, Object> c : lista(dados, "companhias"))
			companhias.put(texto(c, "sigla"), c);
		// Flights come last: each Voo constructor throws IllegalStateException on an unknown
		// airline or airport, which aborts the server's start.
		for (Map<String, Object> v : lista(dados, "voos"))
			voos.add(new Voo(v));
	}

	/**
	 * Keeps the raw map so any field can be read by name through campo; id and sigla are held
	 * apart because lookups compare them.
	 */
	private final class Aeroporto {
		final Map<String, Object> d;
		final String id, sigla;

		Aeroporto(Map<String, Object> d) {
			this.d = d;
			id = texto(d, "id");
			sigla = texto(d, "sigla");
		}

		String campo(String nome) {
			return texto(d, nome);
		}

		String textoDeBusca() {
			// Every name of the airport in one normalized string, so a search for its code, its
			// name or its city finds it.
			return normalizar(id + " " + sigla + " " + campo("nome") + " " + campo("nomeReduzido") + " " + campo("localidade"));
		}
	}

	/**
	 * A flight from dados.json with its times resolved against ancora; partida is a minute offset
	 * that may be negative, placing the flight before the server's start.
	 */
	private final class Voo {
		final String numero, cia, terminal, portao;
		final Aeroporto origem, destino;
		final LocalDateTime partidaPrevista;
		final int duracao, atraso, duracaoExtra;
		final boolean cancelado, portaoAlterado, terminalAlterado;

		Voo(Map<String, Object> d) {
			numero = texto(d, "numero");
			cia = texto(d, "cia");
			if (!companhias.containsKey(cia))
				throw new IllegalStateException("dados.json: companhia desconhecida " + cia);
			origem = aeroporto(texto(d, "origem"));
			destino = aeroporto(texto(d, "destino"));
			if (origem == null || destino == null)
				throw new IllegalStateException("dados.json: aeroporto desconhecido no voo " + numero);
			// E.g. an anchor of 10:00 and partida 90 give a scheduled departure of 11:30.
			partidaPrevista = ancora.plusMinutes(inteiro(d, "partida"));
			duracao = inteiro(d, "duracao");
			atraso = inteiro(d, "atraso");
			duracaoExtra = inteiro(d, "duracaoExtra");
			cancelado = Boolean.TRUE.equals(d.get("cancelado"));
			portaoAlterado = Boolean.TRUE.equals(d.get("portaoAlterado"));
			terminalAlterado = Boolean.TRUE.equals(d.get("terminalAlterado"));
			terminal = texto(d, "terminal");
			portao = texto(d, "portao");
		}

		LocalDateTime partida() {
			return partidaPrevista.plusMinutes(atraso);
		}

		LocalDateTime chegada() {
			// Counts from the delayed departure, so atraso moves both ends while duracaoExtra only
			// lengthens the flight; e.g. 11:30 with atraso 15, duracao 60 and duracaoExtra 10
			// gives departure 11:45 and arrival 12:55.
			return partida().plusMinutes(duracao + duracaoExtra);
		}

		/** The flight's day: the day of its scheduled departure. */
		String data() {
			return partidaPrevista.format(DATA);
		}

		String id() {
			// Built from the scheduled, not the delayed, departure, so the id stays the same
			// however late the flight runs; followed flights are stored by this id.
			return cia + numero + "-" + partidaPrevista.format(DATA_ID);
		}

		/**
		 * The first matching test wins: cancelled, finished at or after arrival, in flight at or
		 * after departure, delayed, boarding, else confirmed. A delayed flight therefore never
		 * shows Embarque before it leaves.
		 */
		String situacao(LocalDateTime agora) {
			if (cancelado)
				return "Cancelado";
			if (!agora.isBefore(chegada()))
				return "Finalizado";
			if (!agora.isBefore(partida()))
				return "Em voo";
			if (atraso > 0)
				return "Atrasado";
			// MINUTES.between truncates: for a departure at 11:30, now 10:49:30 counts 40 and
			// stays Confirmado, while 10:50:30 counts 39 and gives Embarque.
			if (ChronoUnit.MINUTES.between(agora, partida()) < JANELA_EMBARQUE)
				return "Embarque";
			return "Confirmado";
		}

		boolean casaCom(String textoNormalizado, Aeroporto outro) {
			// An empty search text matches every flight.
			if (textoNormalizado.isEmpty())
				return true;
			// The text must be a substring of this joined string, so "ab12" matches flight 123 of
			// airline AB through "ab123"; with one airport fixed by the search only the other end
			// is searched, otherwise both.
			final String busca = normalizar(numero + " " + cia + numero + " " + cia + " " + texto(companhias.get(cia), "nome"))
					+ " " + (outro != null ? outro.textoDeBusca() : origem.textoDeBusca() + " " + destino.textoDeBusca());
			return busca.contains(textoNormalizado);
		}
	}

	/**
	 * Takes an id or a sigla, ignoring case and surrounding spaces; the first airport in file
	 * order that matches wins, and null or no match gives null.
	 */
	private Aeroporto aeroporto(String idOuSigla) {
		if (idOuSigla == null)
			return null;
		for (Aeroporto a : aeroportos)
			if (a.id.equalsIgnoreCase(idOuSigla.trim()) || a.sigla.equalsIgnoreCase(idOuSigla.trim()))
				return a;
		return null;
	}

	// ------------------------------------------------------------------ HTTP

	private interface Chamada {
		/**
		 * p holds the decoded query parameters and idioma is already PT, EN or ES; the returned
		 * map is merged into the answer after status and mensagem.
		 */
		Map<String, Object> responder(Map<String, String> p, String idioma);
	}

	/** A request the server cannot answer: becomes status "erro" with the message. */
	private static final class Falha extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Falha(String mensagem) {
			super(mensagem);
		}
	}

	/**
	 * Keys are compared exactly, case included, with the path after CAMINHO_SERVICO.
	 */
	private void registrarChamadas() {
		chamadas.put("ConsultarAtualizacoes", this::consultarAtualizacoes);
		chamadas.put("RecuperarAeroportos", this::recuperarAeroportos);
		chamadas.put("RecuperarCompanhias", this::recuperarCompanhias);
		chamadas.put("RecuperarGuiaDoPassageiro", this::recuperarGuiaDoPassageiro);
		chamadas.put("PesquisarVoos", this::pesquisarVoos);
		chamadas.put("ConsultarDetalhesDoVoo", this::consultarDetalhesDoVoo);
		chamadas.put("MarcarVooFavorito", (p, idioma) -> alterarFavorito(p, idioma, true));
		chamadas.put("DesmarcarVooFavorito", (p, idioma) -> alterarFavorito(p, idioma, false));
		chamadas.put("PesquisarFavoritos", this::pesquisarFavoritos);
		chamadas.put("RegistrarUsuario", this::registrarUsuario);
		chamadas.put("ConsultarDetalhesDoAeroporto", this::consultarDetalhesDoAeroporto);
	}

	private void atender(HttpExchange troca) throws IOException {
		try {
			final String caminho = troca.getRequestURI().getPath();
			if (caminho.startsWith(CAMINHO_SERVICO)) {
				// The whole rest of the path is the name, so a trailing slash or an extra segment
				// finds no call and gives 404.
				final Chamada chamada = chamadas.get(caminho.substring(CAMINHO_SERVICO.length()));
				if (chamada == null) {
					enviar(troca, 404, "text/plain; charset=utf-8", ("Chamada desconhecida: " + caminho).getBytes(StandardCharsets.UTF_8));
					return;
				}
				final Map<String, String> p = parametros(troca.getRequestURI().getRawQuery());
				final String idioma = idioma(p.get("idioma"));
				final Map<String, Object> resposta = new LinkedHashMap<>();
				try {
					final Map<String, Object> corpo = chamada.responder(p, idioma);
					resposta.put("status", "ok");
					resposta.put("mensagem", mensagem(idioma, "sucesso", ""));
					resposta.putAll(corpo);
				} catch (Falha f) {
					resposta.put("status", "erro");
					resposta.put("mensagem", f.getMessage());
				}
				enviar(troca, 200, "application/json; charset=utf-8", new JSONObject(resposta).toString().getBytes(StandardCharsets.UTF_8));
			} else if (caminho.startsWith(CAMINHO_IMAGENS)) {
				final byte[] png = imagem(caminho.substring(CAMINHO_IMAGENS.length()));
				if (png == null)
					enviar(troca, 404, "text/plain; charset=utf-8", "Imagem desconhecida".getBytes(StandardCharsets.UTF_8));
				else
					enviar(troca, 200, "image/png", png);
			} else {
				enviar(troca, 404, "text/plain; charset=utf-8", "Nada aqui".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			// Any other runtime failure, including a bad colour in the data, becomes a 500 with
			// the exception's text; IOExceptions while sending propagate to HttpServer.
			enviar(troca, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			// Runs on every path, errors included, so the exchange is always ended.
			troca.close();
		}
	}

	private static void enviar(HttpExchange troca, int codigo, String tipo, byte[] corpo) throws IOException {
		troca.getResponseHeaders().set("Content-Type", tipo);
		// In sendResponseHeaders, -1 means no body and 0 would mean a chunked body of unknown
		// length, so an empty body needs -1.
		troca.sendResponseHeaders(codigo, corpo.length == 0 ? -1 : corpo.length);
		try (OutputStream out = troca.getResponseBody()) {
			out.write(corpo);
		}
	}

	/**
	 * Uses the raw query so an encoded & or = inside a value does not split it; names and values
	 * are decoded after splitting. E.g. "texto=ab+12&x" gives texto "ab 12" and x "", empty pieces
	 * are skipped, and a repeated name keeps its last value.
	 */
	private static Map<String, String> parametros(String consulta) {
		final Map<String, String> p = new LinkedHashMap<>();
		if (consulta == null)
			return p;
		for (String par : consulta.split("&")) {
			if (par.isEmpty())
				continue;
			final int igual = par.indexOf('=');
			final String nome = igual < 0 ? par : par.substring(0, igual);
			final String valor = igual < 0 ? "" : par.substring(igual + 1);
			p.put(URLDecoder.decode(nome, StandardCharsets.UTF_8), URLDecoder.decode(valor, StandardCharsets.UTF_8));
		}
		return p;
	}

	private static String idioma(String pedido) {
		final String i = pedido == null ? "" : pedido.trim().toUpperCase(Locale.ROOT);
		// Case and spaces are ignored and anything else, null included, falls back to PT: " en "
		// gives EN, "FR" gives PT.
		return i.equals("EN") || i.equals("ES") ? i : "PT";
	}

	private String mensagem(String idioma, String chave, String argumento) {
		// The text is found under mensagens in dados, in the asked language, with argumento put
		// where {0} stands; an unknown key gives an empty message.
		return traduzir(mapa(dados, "mensagens").get(chave), idioma).replace("{0}", argumento);
	}

	private String obrigatorio(Map<String, String> p, String nome, String idioma) {
		final String valor = p.get(nome);
		// Missing and blank count alike; the Falha names the parameter, and a value that passes is
		// returned trimmed.
		if (valor == null || valor.trim().isEmpty())
			throw new Falha(mensagem(idioma, "parametroAusente", nome));
		return valor.trim();
	}

	private static boolean verdadeiro(String valor) {
		// Only "true" in any case, after trimming, is true; null, "1" or "yes" are false.
		return valor != null && Boolean.parseBoolean(valor.trim());
	}

	// ------------------------------------------------------------------ calls

	private Map<String, Object> consultarAtualizacoes(Map<String, String> p, String idioma) {
		// Returns the update stamps stored in dados.json unchanged; they do not move with time.
		final Map<String, Object> r = new LinkedHashMap<>();
		r.put("ultimaAtualizacaoAeroportos", atualizacao("aeroportos"));
		r.put("ultimaAtualizacaoCompanhias", atualizacao("companhias"));
		r.put("ultimaAtualizacaoGuiaDoPassageiro", atualizacao("guiaDoPassageiro"));
		return r;
	}

	private String atualizacao(String qual) {
		return texto(mapa(dados, "atualizacoes"), qual);
	}

	private Map<String, Object> recuperarAeroportos(Map<String, String> p, String idioma) {
		// Share phrases are chosen once per call; a language missing from frasesCompartilhamento
		// gives an empty map and so empty phrases.
		final Map<String, Object> frases = mapa(mapa(dados, "frasesCompartilhamento"), idioma);
		final List<Object> lista = new ArrayList<>();
		for (Aeroporto a : aeroportos) {
			final Map<String, Object> j = new LinkedHashMap<>();
			j.put("Id", a.id);
			j.put("Sigla", a.sigla);
			j.put("Nome", a.campo("nome"));
			j.put("NomeReduzido", a.campo("nomeReduzido"));
			j.put("NomeLocalidade", a.campo("localidade"));
			// Country names are stored once under paises, looked up by the airport's pais code and
			// then translated.
			j.put("NomePais", traduzir(mapa(dados, "paises").get(a.campo("pais")), idioma));
			j.put("Latitude", a.campo("latitude"));
			j.put("Longitude", a.campo("longitude"));
			// Points back at this server; imagem serves it only for the exact sigla.
			j.put("Imagem", urlServidor + CAMINHO_IMAGENS + "aeroporto_" + a.sigla + ".png");
			j.put("FraseCompartilhamento", texto(frases, "frase").replace("{0}", a.campo("localidade")));
			j.put("TituloFraseCompartilhamento", texto(frases, "titulo").replace("{0}", a.campo("localidade")));
			lista.add(j);
		}
		final Map<String, Object> r = new LinkedHashMap<>();
		r.put("dataHoraAtualizacao", atualizacao("aeroportos"));
		r.put("aeroportos", lista);
		return r;
	}

	private Map<String, Object> recuperarCompanhias(Map<String, String> p, String idioma) {
		final List<Object> lista = new ArrayList<>();
		// Listed in file order, since companhias is a LinkedHashMap.
		for (Map<String, Object> c : companhias.values()) {
			final Map<String, Object> j = new LinkedHashMap<>();
			j.put("Sigla", texto(c, "sigla"));
			j.put("Nome", texto(c, "nome"));
			j.put("Logo", urlServidor + CAMINHO_IMAGENS + "cia_" + texto(c, "sigla") + ".png");
			lista.add(j);
		}
		final Map<String, Object> r = new LinkedHashMap<>();
		r.put("dataHoraAtualizacao", atualizacao("companhias"));
		r.put("companhias", lista);
		return r;
	}

	private Map<String, Object> recuperarGuiaDoPassageiro(Map<String, String> p, String idioma) {
		final List<Object> secoes = new ArrayList<>();
		for (Map<String, Object> s : lista(dados, "guiaDoPassageiro")) {
			final List<Object> itens = new ArrayList<>();
			for (Map<String, Object> i : lista(s, "itens")) {
				final Map<String, Object> item = new LinkedHashMap<>();
				item.put("Titulo", traduzir(i.get("titulo"), idioma));
				item.put("Texto", traduzir(i.get("texto"), idioma));
				itens.add(item);
			}
			final Map<String, Object> secao = new LinkedHashMap<>();
			secao.put("Nome", traduzir(s.get("nome"), idioma));
			secao.put("Icone", urlServidor + CAMINHO_IMAGENS + "guia_" + texto(s, "id") + ".png");
			secao.put("Itens", itens);
			secoes.add(secao);
		}
		final Map<String, Object> r = new LinkedHashMap<>();
		r.put("ultimaAtualizacao", atualizacao("guiaDoPassageiro"));
		r.put("secoes", secoes);
		return r;
	}

	private Map<String, Object> pesquisarVoos(Map<String, String> p, String idioma) {
		// Without siglaAeroporto every flight is searched by text alone, and the direction filters
		// then only choose the sort order.
		final String sigla = p.get("siglaAeroporto") == null ? "" : p.get("siglaAeroporto").trim();
		final Aeroporto aeroporto = sigla.isEmpty() ? null : aeroporto(sigla);
		// A named airport that is not found is an error rather than an empty list.
		if (!sigla.isEmpty() && aeroporto == null)
			throw new Falha(mensagem(idioma, "aeroportoDesconhecido", sigla));
		final boolean embarque = verdadeiro(p.get("filtraEmbarque"));
		final boolean desembarque = verdadeiro(p.get("filtraDesembarque"));
		// only one of the two asked: that direction; none or both: both directions
		final boolean partidas = embarque || !desembarque;
		final boolean chegadas = desembarque || !embarque;
		final String texto = normalizar(p.get("texto"));

		final List<Voo> achados = new ArrayList<>();
		// A flight is added at most once; with an airport fixed, the text is matched against the
		// far end of the route, not against that airport.
		for (Voo v : voos) {
			if (aeroporto == null) {
				if (v.casaCom(texto, null))
					achados.add(v);
			} else if (partidas && v.origem == aeroporto && v.casaCom(texto, v.destino)) {
				achados.add(v);
			} else if (chegadas && v.destino == aeroporto && v.casaCom(texto, v.origem)) {
				achados.add(v);
			}
		}
		final Map<String, Object> r = new LinkedHashMap<>();
		// Sorted by departure when departures were asked (also when neither filter was set),
		// otherwise by arrival; an absent or unknown idUsuario just marks nothing as followed.
		r.put("voosEncontrados", resumos(achados, partidas, favoritosDe(p.get("idUsuario"))));
		return r;
	}

	private Map<String, Object> consultarDetalhesDoVoo(Map<String, String> p, String idioma) {
		final Voo v = vooPedido(p, idioma);
		// One reading of the clock for the whole answer, so situacaoDoVoo and
		// dataDaUltimaAtualizacao agree.
		final LocalDateTime agora = LocalDateTime.now();
		final Map<String, Object> r = new LinkedHashMap<>();
		r.put("id", v.id());
		r.put("numeroDoVoo", v.numero);
		r.put("companhiaAerea", v.cia);
		r.put("aeroportoDeOrigem", v.origem.sigla);
		r.put("aeroportoDeDestino", v.destino.sigla);
		r.put("horarioDeEmbarque", v.partida().format(HORARIO));
		r.put("horarioDeDesembarque", v.chegada().format(HORARIO));
		r.put("situacaoDoVoo", v.situacao(agora));
		final int minutos = v.duracao + v.duracaoExtra;
		// E.g. duracao 65 plus duracaoExtra 10 gives 75 minutes, written 1h15.
		r.put("duracaoDoVoo", String.format(Locale.ROOT, "%dh%02d", minutos / 60, minutos % 60));
		r.put("terminalDeEmbarque", v.terminal);
		r.put("portaoDeEmbarque", v.portao);
		r.put("condicaoMeteorologicaNaOrigem", v.origem.campo("clima"));
		r.put("condicaoMeteorologicaNoDestino", v.destino.campo("clima"));
		r.put("temperaturaNaOrigem", v.origem.campo("temperatura"));
		r.put("temperaturaNoDestino", v.destino.campo("temperatura"));
		r.put("dataDaUltimaAtualizacao", agora.format(HORARIO));
		// Flags are sent as the strings "true" or "false", like the rest of this answer's flags.
		r.put("vooFoiMarcadoComoFavorito", String.valueOf(favoritosDe(p.get("idUsuario")).contains(v.id())));
		r.put("duracaoDoVooAlterada", String.valueOf(v.duracaoExtra != 0));
		// Arrival counts as changed by either a delay or extra duration; departure only by a
		// delay.
		r.put("horarioDeDesembarqueAlterado", String.valueOf(v.atraso != 0 || v.duracaoExtra != 0));
		r.put("horarioDeEmbarqueAlterado", String.valueOf(v.atraso != 0));
		r.put("portaoDeEmbarqueAlterado", String.valueOf(v.portaoAlterado));
		r.put("terminalDeEmbarqueAlterado", String.valueOf(v.terminalAlterado));
		return r;
	}

	private Map<String, Object> alterarFavorito(Map<String, String> p, String idioma, boolean marcar) {
		// The user is checked before the flight, so an unknown user is reported even when the
		// flight is also wrong.
		final Set<String> seguidos = favoritosDoUsuario(p, idioma);
		final Voo v = vooPedido(p, idioma);
		// Set semantics: marking twice or unmarking a flight that is not followed changes nothing
		// and still answers ok.
		if (marcar)
			seguidos.add(v.id());
		else
			seguidos.remove(v.id());
		return new LinkedHashMap<>();
	}

	private Map<String, Object> pesquisarFavoritos(Map<String, String> p, String idioma) {
		final Set<String> seguidos = favoritosDoUsuario(p, idioma);
		final List<Voo> lista = new ArrayList<>();
		// Kept in data-file order before resumos sorts them, by departure only when filtraEmbarque
		// is true and by arrival otherwise.
		for (Voo v : voos)
			if (seguidos.contains(v.id()))
				lista.add(v);
		final Map<String, Object> r = new LinkedHashMap<>();
		r.put("voosFavoritos", resumos(lista, verdadeiro(p.get("filtraEmbarque")), seguidos));
		return r;
	}

	private Map<String, Object> registrarUsuario(Map<String, String> p, String idioma) {
		final String token = obrigatorio(p, "token", idioma);
		// The same token always gets the same id; a new token gets the next number and an empty
		// set of followed flights, made inside computeIfAbsent so the id is never visible without
		// its set.
		final String id = usuariosPorToken.computeIfAbsent(token, t -> {
			final String novo = String.valueOf(proximoUsuario.getAndIncrement());
			favoritos.put(novo, ConcurrentHashMap.newKeySet());
			return novo;
		});
		final Map<String, Object> r = new LinkedHashMap<>();
		r.put("idUsuario", id);
		return r;
	}

	private Map<String, Object> consultarDetalhesDoAeroporto(Map<String, String> p, String idioma) {
		final String sigla = obrigatorio(p, "sigla", idioma);
		final Aeroporto a = aeroporto(sigla);
		if (a == null)
			throw new Falha(mensagem(idioma, "aeroportoDesconhecido", sigla));
		final Map<String, Object> r = new LinkedHashMap<>();
		r.put("id", a.id);
		r.put("sigla", a.sigla);
		// The airport's situation code is translated through situacoesAeroporto; an unknown code
		// gives an empty text.
		r.put("situacao", traduzir(mapa(dados, "situacoesAeroporto").get(a.campo("situacao")), idioma));
		r.put("temperatura", a.campo("temperatura"));
		r.put("condicoesMeteorologicas", a.campo("clima"));
		return r;
	}

	// ------------------------------------------------------------------ helpers of the calls

	/** The flight named by numeroDoVoo, airports (Id or Sigla), airline and dataDoVoo ("dd/MM" or "dd/MM/yyyy"). */
	private Voo vooPedido(Map<String, String> p, String idioma) {
		final String numero = obrigatorio(p, "numeroDoVoo", idioma);
		final String partida = obrigatorio(p, "siglaAeroportoPartida", idioma);
		final String chegada = obrigatorio(p, "siglaAeroportoChegada", idioma);
		final String cia = obrigatorio(p, "siglaCompanhia", idioma);
		final String data = obrigatorio(p, "dataDoVoo", idioma);
		// Unknown airports give null here; since every loaded flight has both airports, no flight
		// matches and the lookup ends in the vooDesconhecido Falha.
		final Aeroporto origem = aeroporto(partida), destino = aeroporto(chegada);
		// Number and airline ignore case, airports must be the same loaded objects, and the date
		// is taken as dd/MM, ignoring the year, or dd/MM/yyyy, both against the scheduled day; the
		// first match in file order wins.
		for (Voo v : voos)
			if (v.numero.equalsIgnoreCase(numero) && v.cia.equalsIgnoreCase(cia) && v.origem == origem && v.destino == destino
					&& (data.equals(v.partidaPrevista.format(DIA)) || data.equals(v.data())))
				return v;
		throw new Falha(mensagem(idioma, "vooDesconhecido", cia + " " + numero + " " + partida + "-" + chegada + " " + data));
	}

	private Set<String> favoritosDoUsuario(Map<String, String> p, String idioma) {
		// Returns the live set held in favoritos, so changes made by the caller are kept.
		final String usuario = obrigatorio(p, "idUsuario", idioma);
		final Set<String> seguidos = favoritos.get(usuario);
		if (seguidos == null)
			throw new Falha(mensagem(idioma, "usuarioDesconhecido", usuario));
		return seguidos;
	}

	private Set<String> favoritosDe(String usuario) {
		// The lenient form for searches: null, blank or unknown users get an empty set instead of
		// a Falha.
		final Set<String> seguidos = usuario == null ? null : favoritos.get(usuario.trim());
		return seguidos == null ? Collections.<String>emptySet() : seguidos;
	}

	private List<Object> resumos(List<Voo> lista, boolean porEmbarque, Set<String> seguidos) {
		final List<Voo> ordenada = new ArrayList<>(lista);
		// Sorts a copy, so the caller's list is left as it was; flights at the same time are
		// ordered by number.
		ordenada.sort(Comparator.comparing((Voo v) -> porEmbarque ? v.partida() : v.chegada()).thenComparing(v -> v.numero));
		// One reading of the clock for every entry's status.
		final LocalDateTime agora = LocalDateTime.now();
		final List<Object> r = new ArrayList<>();
		for (Voo v : ordenada) {
			final Map<String, Object> j = new LinkedHashMap<>();
			j.put("id", v.id());
			j.put("numeroDoVoo", v.numero);
			j.put("companhiaAerea", v.cia);
			j.put("aeroportoDeOrigem", v.origem.sigla);
			j.put("aeroportoDeDestino", v.destino.sigla);
			j.put("idAeroportoDeOrigem", v.origem.id);
			j.put("idAeroportoDeDestino", v.destino.id);
			j.put("horarioDeEmbarque", v.partida().format(HORARIO));
			j.put("horarioDeDesembarque", v.chegada().format(HORARIO));
			j.put("data", v.data());
			j.put("situacaoDoVoo", v.situacao(agora));
			j.put("vooFoiMarcadoComoFavorito", String.valueOf(seguidos.contains(v.id())));
			r.add(j);
		}
		return r;
	}

	// ------------------------------------------------------------------ images

	/** aeroporto_SIG.png (320x160), cia_SIG.png (120x40), guia_N.png (48x48): one solid colour each. */
	private byte[] imagem(String nome) {
		// Each name form is checked against the data, so images exist only for known airports,
		// airlines and guide sections; anything else gives null and then a 404.
		String cor = null;
		int largura = 0, altura = 0;
		if (nome.startsWith("aeroporto_") && nome.endsWith(".png")) {
			final Aeroporto a = aeroporto(nome.substring(10, nome.length() - 4));
			// aeroporto() also accepts ids and any case, so the exact sigla is checked again: a
			// lower-case sigla or an id in the name finds no image.
			if (a != null && a.sigla.equals(nome.substring(10, nome.length() - 4))) {
				cor = a.campo("cor");
				largura = 320;
				altura = 160;
			}
		} else if (nome.startsWith("cia_") && nome.endsWith(".png")) {
			// Airline lookup is by the exact sigla, case included.
			final Map<String, Object> c = companhias.get(nome.substring(4, nome.length() - 4));
			if (c != null) {
				cor = texto(c, "cor");
				largura = 120;
				altura = 40;
			}
		} else if (nome.startsWith("guia_") && nome.endsWith(".png")) {
			for (Map<String, Object> s : lista(dados, "guiaDoPassageiro"))
				if (texto(s, "id").equals(nome.substring(5, nome.length() - 4))) {
					cor = texto(s, "cor");
					largura = altura = 48;
				}
		}
		if (cor == null)
			return null;
		// Color.decode reads the cor text as an integer (e.g. with a # or 0x prefix) and throws
		// NumberFormatException on a bad or empty value.
		final Color c = Color.decode(cor);
		final int w = largura, h = altura;
		// computeIfAbsent builds each PNG once per name, even when requests for it arrive
		// together.
		return imagens.computeIfAbsent(nome, n -> png(c, w, h));
	}

	private static byte[] png(Color cor, int largura, int altura) {
		final BufferedImage imagem = new BufferedImage(largura, altura, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < altura; y++)
			for (int x = 0; x < largura; x++)
				imagem.setRGB(x, y, cor.getRGB());
		final ByteArrayOutputStream saida = new ByteArrayOutputStream();
		try {
			// The image is encoded in memory; an IOException from encoding becomes unchecked so
			// png fits inside the computeIfAbsent lambda.
			ImageIO.write(imagem, "png", saida);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return saida.toByteArray();
	}

	// ------------------------------------------------------------------ small utilities

	/** Lower case without accents, for case- and accent-insensitive matching. */
	private static String normalizar(String s) {
		if (s == null)
			return "";
		// NFD splits accented letters into a base letter and combining marks, which \p{M} removes,
		// so "São" becomes "sao"; null gives "", which casaCom treats as matching every flight.
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
	}

	/** A {"PT":..,"EN":..,"ES":..} value in the language asked (PT when missing). */
	private static String traduzir(Object traducoes, String idioma) {
		if (!(traducoes instanceof Map))
			return traducoes == null ? "" : String.valueOf(traducoes);
		final Map<?, ?> m = (Map<?, ?>) traducoes;
		// PT is used only when the language key is absent; a key that is present with a null value
		// gives "".
		final Object valor = m.containsKey(idioma) ? m.get(idioma) : m.get("PT");
		return valor == null ? "" : String.valueOf(valor);
	}

	private static String texto(Map<String, Object> m, String chave) {
		final Object v = m.get(chave);
		// JSON numbers may arrive as Double, and whole ones print without ".0": 2.0 gives "2",
		// while 2.5 stays "2.5".
		if (v instanceof Double && ((Double) v) == Math.rint((Double) v))
			return String.valueOf(((Double) v).longValue());
		return v == null ? "" : String.valueOf(v);
	}

	private static int inteiro(Map<String, Object> m, String chave) {
		final Object v = m.get(chave);
		// Missing or non-numeric gives 0, and fractions are cut off by intValue.
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> mapa(Map<String, Object> m, String chave) {
		final Object v = m.get(chave);
		// A missing or wrongly typed entry gives an empty map, so callers look up without null
		// checks.
		return v instanceof Map ? (Map<String, Object>) v : Collections.<String, Object>emptyMap();
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> lista(Map<String, Object> m, String chave) {
		final Object v = m.get(chave);
		// A missing or wrongly typed entry gives an empty list, so callers loop without null
		// checks.
		return v instanceof List ? (List<Map<String, Object>>) v : Collections.<Map<String, Object>>emptyList();
	}
}
