package br.gov.cyraren.android.voos.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.gov.cyraren.R;
import br.gov.cyraren.android.voos.modelo.TipoConfiguracao;
import br.gov.cyraren.android.voos.modelo.TipoIdioma;
import br.gov.cyraren.android.voos.modelo.TipoMes;
import br.gov.cyraren.android.voos.persistencia.PersistenceFacade;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Utilitários do aplicativo: log, idioma e mensagens, fontes, tarefas em segundo plano, datas e
 * imagens.
 */
public final class VoosOnlineUtils {

	private static final String TAG = "VoosOnline";

	/** Contexto da aplicação, guardado por inicializarSistema. */
	private static Context contexto;

	/** Mensagens do idioma atual (chave=texto). */
	private static Properties mensagens = new Properties();

	/**
	 * Portuguese until setIdioma runs.
	 */
	private static TipoIdioma idiomaAtual = TipoIdioma.PORTUGUES;

	/**
	 * Makes inicializarExceptionHandlers run only once, even when several threads call it at the
	 * same time.
	 */
	private static final AtomicBoolean handlersInicializados = new AtomicBoolean();

	/**
	 * Unbounded cached pool: each task passed to executar gets a thread at once, reusing idle
	 * ones, so executar never blocks.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool(new FabricaDeThreads());

	/**
	 * A single thread, so scheduled tasks run one at a time and a slow task delays the next one.
	 */
	private static final ScheduledExecutorService agendador = Executors.newScheduledThreadPool(1, new FabricaDeThreads());

	private static final Random random = new Random();

	private VoosOnlineUtils() {
	}

	// Executa r em outra Thread após aguardar delayGeral
	private static final class ExecucaoComDelay implements Runnable {
		final private Runnable r;
		final private long delayGeral;

		ExecucaoComDelay(Runnable r, long delayGeral) {
			this.r = r;
			this.delayGeral = delayGeral;
		}

		@Override
		public void run() {
			// The wait happens inside the task handed to executar, so this run() returns without
			// sleeping.
			VoosOnlineUtils.executar(new Runnable() {
				public void run() {
					// SystemClock.sleep ignores interrupts, so r always waits the full delayGeral
					// before running.
					SystemClock.sleep(delayGeral);
					r.run();
				}
			});
		}
	}

	/**
	 * Threads de segundo plano não impedem o fim do processo.
	 */
	private static final class FabricaDeThreads implements ThreadFactory {
		@Override
		public Thread newThread(Runnable r) {
			// Every background thread gets the same name.
			Thread thread = new Thread(r, "VoosOnline");
			thread.setDaemon(true);
			return thread;
		}
	}

	public static void log(String mensagem) {
		Log.d(TAG, String.valueOf(mensagem));
	}

	public static void log(Throwable t) {
		// String.valueOf turns a null message into "null", because Log does not accept a null
		// message.
		Log.e(TAG, String.valueOf(t.getMessage()), t);
	}

	/**
	 * Registra, uma única vez, um tratador que loga as exceções não tratadas antes de passá-las ao
	 * tratador anterior.
	 */
	public static void inicializarExceptionHandlers() {
		if (!handlersInicializados.getAndSet(true)) {
			// The previous default handler is chained, so the platform's crash handling still runs
			// after logging.
			final Thread.UncaughtExceptionHandler anterior = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable e) {
					log(e);
					if (anterior != null)
						anterior.uncaughtException(thread, e);
				}
			});
		}
	}

	/**
	 * Inicializa o sistema uma vez por aplicação: guarda o contexto da aplicação, inicializa a
	 * persistência e define o idioma gravado nas preferências, senão o do telefone (que passa a ser
	 * o gravado), senão o português.
	 */
	public static synchronized void inicializarSistema(Context context) {
		final Context aplicacao = context.getApplicationContext();
		// Compares application contexts, so calls from several activities of the same app
		// initialize only once.
		if (contexto != aplicacao) {
			contexto = aplicacao;
			PersistenceFacade.initialize(aplicacao);

			SharedPreferences preferencias = aplicacao.getSharedPreferences("CyrarenPreferences", Context.MODE_PRIVATE);
			String sigla = preferencias.getString(TipoConfiguracao.IDIOMA.toString(), null);
			// An unknown stored sigla falls back to the phone's language. It is not overwritten
			// below, because a sigla was present.
			TipoIdioma idioma = sigla == null ? null : TipoIdioma.getIdiomaPorSigla(sigla);
			if (idioma == null)
				idioma = TipoIdioma.getIdiomaPorSigla(Locale.getDefault().getLanguage());
			if (idioma == null)
				idioma = TipoIdioma.PORTUGUES;
			// gravado para que as configurações mostrem o idioma em uso
			if (sigla == null)
				preferencias.edit().putString(TipoConfiguracao.IDIOMA.toString(), idioma.getSigla()).apply();
			setIdioma(idioma, aplicacao);
		}
	}

	/**
	 * Carrega as mensagens do idioma (arquivo raw de linhas CHAVE=texto) e o torna o idioma atual.
	 */
	public static synchronized void setIdioma(TipoIdioma idioma, Context context) {
		// Built separately and swapped in at the end, so readers never see a table that is only
		// partly loaded.
		final Properties novasMensagens = new Properties();
		final InputStream entrada = context.getResources().openRawResource(idioma.getMensagens());
		try {
			// Read as UTF-8; Properties.load with a bare InputStream would use ISO-8859-1.
			novasMensagens.load(new InputStreamReader(entrada, "UTF-8"));
		} catch (IOException e) {
			// On a read error, whatever was loaded before the error is still used.
			log(e);
		} finally {
			try {
				entrada.close();
			} catch (IOException e) {
				log(e);
			}
		}
		mensagens = novasMensagens;
		idiomaAtual = idioma;
	}

	/**
	 * A sigla do idioma atual em minúsculas, como os códigos de língua de Locale ("pt", "en", "es").
	 */
	public static String getIdiomaAtual() {
		// For example, a sigla "PT" gives "pt".
		return idiomaAtual.getSigla().toLowerCase(Locale.US);
	}

	public static Properties getMensagens() {
		return mensagens;
	}

	public static String getTexto(String chave) {
		// Null when the key is missing.
		return mensagens.getProperty(chave);
	}

	/**
	 * Troca por sua mensagem o texto de cada TextView sob a view que for uma chave de mensagem. O
	 * mapa guarda a chave de cada view, de modo que uma nova chamada, depois de uma troca de idioma,
	 * põe os textos do novo idioma.
	 */
	public static Hashtable<View, String> setTextosRecursivamente(View view, Hashtable<View, String> mapa, Properties mensagens) {
		// Pass the map returned by an earlier call to retranslate the same screen after a language
		// change.
		if (mapa == null)
			mapa = new Hashtable<View, String>();

		if (view instanceof TextView) {
			final TextView textView = (TextView) view;
			// The saved key takes precedence over the current text, which after the first pass is
			// already a translated message and not a key.
			String chave = mapa.get(view);
			if (chave == null && textView.getText() != null && mensagens.containsKey(textView.getText().toString())) {
				chave = textView.getText().toString();
				mapa.put(view, chave);
			}
			if (chave != null)
				textView.setText(mensagens.getProperty(chave));
		} else if (view instanceof ViewGroup) {
			final ViewGroup grupo = (ViewGroup) view;
			for (int i = 0; i < grupo.getChildCount(); i++)
				setTextosRecursivamente(grupo.getChildAt(i), mapa, mensagens);
		}

		return mapa;
	}

	/**
	 * Aplica a fonte às views de texto com os ids informados, procuradas sob a view raiz.
	 */
	public static void setTypefaceById(View raiz, Typeface typeface, int... ids) {
		// Ids that are not found, or that belong to views that are not text views, are skipped.
		for (int id : ids) {
			final View view = raiz.findViewById(id);
			if (view instanceof TextView)
				((TextView) view).setTypeface(typeface);
		}
	}

	public static void setTypefaceRecursivamente(View view, Typeface typeface) {
		if (view instanceof TextView) {
			((TextView) view).setTypeface(typeface);
		} else if (view instanceof ViewGroup) {
			final ViewGroup grupo = (ViewGroup) view;
			for (int i = 0; i < grupo.getChildCount(); i++)
				setTypefaceRecursivamente(grupo.getChildAt(i), typeface);
		}
	}

	public static void setClickListenerRecursivamente(View view, View.OnClickListener listener) {
		// The listener goes on the root and on every descendant, so a tap on any child triggers
		// it. setOnClickListener also makes each view clickable.
		view.setOnClickListener(listener);
		if (view instanceof ViewGroup) {
			final ViewGroup grupo = (ViewGroup) view;
			for (int i = 0; i < grupo.getChildCount(); i++)
				setClickListenerRecursivamente(grupo.getChildAt(i), listener);
		}
	}

	/**
	 * O texto inteiro na fonte informada, para títulos de action bar.
	 */
	public static SpannableString makeTypefacedText(CharSequence texto, VoosOnlineTypeface fonte, AssetManager assets) {
		// A null text gives an empty string, and the span covers nothing.
		final SpannableString s = new SpannableString(texto == null ? "" : texto);
		s.setSpan(new TypefaceSpan(fonte, assets), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isNullOrEmptyOrBlank(String s) {
		// Strings of only whitespace, such as "  ", count as blank here but not in isNullOrEmpty.
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Executa a tarefa em uma thread de segundo plano.
	 */
	public static void executar(Runnable r) {
		executor.execute(r);
	}

	/**
	 * Executa a tarefa em segundo plano depois de aguardar o atraso, em milissegundos.
	 */
	public static void executarComDelay(Runnable r, long delay) {
		// Returns at once, because ExecucaoComDelay hands the wait to the pool.
		new ExecucaoComDelay(r, delay).run();
	}

	public static ScheduledFuture<?> agendarComIntervaloFixo(Runnable r, long atraso, long intervalo) {
		// Times are in milliseconds. If one run throws, all later runs are cancelled.
		return agendador.scheduleAtFixedRate(r, atraso, intervalo, TimeUnit.MILLISECONDS);
	}

	public static int nextInt(int n) {
		// n must be positive; the result is in 0..n-1.
		return random.nextInt(n);
	}

	/**
	 * "HH:mm:ss" vira "HH:mm".
	 */
	public static String formatarHorarioVoo(String horario) {
		// For example, "14:30:00" gives "14:30". Strings of 5 characters or fewer are returned
		// unchanged.
		return horario.length() > 5 ? horario.substring(0, 5) : horario;
	}

	/**
	 * "dd/MM/yyyy" vira "dd MMM yyyy", com a sigla do mês no idioma informado, como "25 DEZ 2014".
	 */
	public static String formatarDataVoo(String data, TipoIdioma idioma) {
		final String[] partes = data.split("/");
		// Integer.parseInt accepts a leading zero, so "03" is month 3.
		final TipoMes mes = TipoMes.getPorIndice(Integer.parseInt(partes[1]));
		return partes[0] + " " + mes.getSigla(idioma) + " " + partes[2];
	}

	/**
	 * Lê um horário no formato do servidor, "dd/MM/yyyy HH:mm:ss".
	 */
	public static Calendar parseTimestamp(String timestamp) throws ParseException {
		final Calendar calendar = Calendar.getInstance();
		// Parsed in the device's time zone with a new formatter on each call. SimpleDateFormat is
		// lenient by default, so day 32 of January becomes 1 February instead of failing.
		calendar.setTime(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).parse(timestamp));
		return calendar;
	}

	/**
	 * O ícone de uma condição meteorológica do servidor; uma condição desconhecida ou ausente fica
	 * com o ícone de nublado.
	 */
	public static int getDrawableIdParaSituacaoClimatica(String situacao) {
		// Case and surrounding spaces are ignored, so " Chuvoso " matches.
		final String s = situacao == null ? "" : situacao.trim().toLowerCase(Locale.US);
		if (s.equals("ensolarado"))
			return R.drawable.clima_ensolarado;
		if (s.equals("chuvoso"))
			return R.drawable.clima_chuvoso;
		if (s.equals("tempestade"))
			return R.drawable.clima_tempestade;
		return R.drawable.clima_nublado;
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first pass reads only the size and allocates no pixels.
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calcularInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	public static Bitmap decodeSampledBitmapFromFile(String caminho, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(caminho, options);
		options.inSampleSize = calcularInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(caminho, options);
	}

	/**
	 * A maior potência de 2 que mantém a imagem reduzida com largura e altura não menores que as
	 * pedidas.
	 */
	private static int calcularInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
			final int metadeAltura = options.outHeight / 2;
			final int metadeLargura = options.outWidth / 2;
			// Example: 2000x1000 with a 500x250 request. The halves are 1000x500; the loop passes
			// at 1 and 2 and stops at 4, so the result is 4 and the image decodes at 500x250.
			while ((metadeAltura / inSampleSize) >= reqHeight && (metadeLargura / inSampleSize) >= reqWidth)
				inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * Os candidatos cuja semelhança com o texto (1 menos a distância de edição dividida pelo maior
	 * comprimento, sem caixa nem acentos) é ao menos o limite; null quando nenhum chega a ele.
	 */
	public static List<String> getSimilarStrings(double limite, String texto, List<String> candidatos) {
		final List<String> similares = new ArrayList<String>();
		final String a = normalizar(texto);
		for (String candidato : candidatos) {
			final String b = normalizar(candidato);
			final int maior = Math.max(a.length(), b.length());
			// Two empty strings count as fully similar. For example, "casa" and "cama" differ in 1
			// of 4 letters, giving 0.75.
			final double semelhanca = maior == 0 ? 1 : 1 - (double) distanciaDeEdicao(a, b) / maior;
			if (semelhanca >= limite)
				similares.add(candidato);
		}
		// Callers get null, not an empty list, when nothing matches.
		return similares.isEmpty() ? null : similares;
	}

	private static String normalizar(String s) {
		// NFD separates accents from their letters, so removing \p{M} turns "São" into "sao".
		return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.US).trim();
	}

	private static int distanciaDeEdicao(String a, String b) {
		// Only two rows are kept, so memory grows with the length of b alone.
		int[] anterior = new int[b.length() + 1];
		int[] atual = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++)
			anterior[j] = j;
		for (int i = 1; i <= a.length(); i++) {
			atual[0] = i;
			for (int j = 1; j <= b.length(); j++) {
				final int custo = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
				atual[j] = Math.min(Math.min(atual[j - 1] + 1, anterior[j] + 1), anterior[j - 1] + custo);
			}
			final int[] troca = anterior;
			anterior = atual;
			atual = troca;
		}
		// After the last swap, the final row is in anterior. When a is empty, the result is b's
		// length.
		return anterior[b.length()];
	}

	/**
	 * Liga (estado true) ou desliga os bits da máscara, mantendo os demais.
	 */
	public static Byte changeFlagState(Byte flags, boolean estado, byte mascara) {
		// flags must not be null. Example: flags 0b0101 with mascara 0b0011 gives 0b0111 when on
		// and 0b0100 when off.
		return (byte) (estado ? flags | mascara : flags & ~mascara);
	}

	/**
	 * O contexto informado ou, se nulo (um fragmento já desligado da atividade), o da aplicação.
	 */
	public static Context getContextSafely(Context context) {
		// Returns null while inicializarSistema has not yet run.
		return context != null ? context : contexto;
	}
}
