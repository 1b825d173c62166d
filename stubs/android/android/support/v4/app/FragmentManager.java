// Stand-in for android.support.v4.app.FragmentManager: keeps a FragmentActivity's fragments,
// moves them through their lifecycle as the activity's state changes, runs committed
// transactions on the main thread and pops the back stack.
package android.support.v4.app;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentManager {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	final FragmentActivity atividade;
	/** Fragments currently added, in the order they were added. */
	private final ArrayList<Fragment> adicionados = new ArrayList<Fragment>();
	/** Fragments attached to the activity: the added ones and those kept on the back stack. */
	private final ArrayList<Fragment> ativos = new ArrayList<Fragment>();
	private final ArrayList<FragmentTransaction> pendentes = new ArrayList<FragmentTransaction>();
	private final ArrayList<FragmentTransaction> pilha = new ArrayList<FragmentTransaction>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable execucao = new Runnable() {
		@Override
		public void run() {
			executarPendentes();
		}
	};
	private boolean execucaoAgendada;
	private boolean destruido;
	private int proximaEntrada;
	int estadoAtual = Fragment.INICIAL;
	/** Saved states of the layout fragments of a previous instance of the activity. */
	Bundle estadosSalvos;

	FragmentManager(FragmentActivity atividade) {
		this.atividade = atividade;
	}

	/** Finds a fragment by the id of its layout tag or of the container it was added to. */
	public Fragment findFragmentById(int id) {
		// Only added fragments are searched; the support library also searches fragments kept for
		// the back stack.
		for (int i = adicionados.size() - 1; i >= 0; i--) {
			Fragment f = adicionados.get(i);
			if (f.id == id) {
				return f;
			}
		}
		return null;
	}

	public FragmentTransaction beginTransaction() {
		return new FragmentTransaction(this);
	}

	// ---- Transactions ----

	int enfileirar(FragmentTransaction transacao) {
		// No check stops a second commit or a commit after the activity saved its state; the
		// support library throws IllegalStateException in both cases.
		synchronized (pendentes) {
			pendentes.add(transacao);
			if (!execucaoAgendada) {
				execucaoAgendada = true;
				handler.post(execucao);
			}
			return transacao.naPilha ? proximaEntrada++ : -1;
		}
	}

	void executarPendentes() {
		while (true) {
			FragmentTransaction t;
			synchronized (pendentes) {
				execucaoAgendada = false;
				handler.removeCallbacks(execucao);
				if (pendentes.isEmpty()) {
					return;
				}
				t = pendentes.remove(0);
			}
			if (!destruido) {
				executar(t);
			}
		}
	}

	private void executar(FragmentTransaction t) {
		for (FragmentTransaction.Operacao op : t.operacoes) {
			for (Fragment f : new ArrayList<Fragment>(adicionados)) {
				if (f.idContainer == op.idContainer && f != op.fragment) {
					op.removidos.add(f);
					remover(f, t.naPilha);
				}
			}
			if (!adicionados.contains(op.fragment)) {
				adicionar(op.fragment, op.idContainer);
			}
		}
		if (t.naPilha) {
			pilha.add(t);
		}
	}

	/** Undoes the last transaction put on the back stack; false if there is none. */
	boolean voltar() {
		executarPendentes();
		if (pilha.isEmpty()) {
			return false;
		}
		FragmentTransaction t = pilha.remove(pilha.size() - 1);
		for (int i = t.operacoes.size() - 1; i >= 0; i--) {
			FragmentTransaction.Operacao op = t.operacoes.get(i);
			if (adicionados.contains(op.fragment)) {
				remover(op.fragment, false);
			}
			for (Fragment f : op.removidos) {
				if (!adicionados.contains(f)) {
					adicionar(f, op.idContainer);
				}
			}
		}
		return true;
	}

	private void adicionar(Fragment f, int idContainer) {
		f.idContainer = idContainer;
		f.id = idContainer;
		f.adicionado = true;
		adicionados.add(f);
		moverPara(f, estadoAtual);
	}

	/** Takes a fragment out; kept (view destroyed) when it goes on the back stack. */
	private void remover(Fragment f, boolean manter) {
		adicionados.remove(f);
		f.adicionado = false;
		moverPara(f, manter ? Fragment.CRIADO : Fragment.INICIAL);
	}

	// ---- Lifecycle ----

	private void moverPara(Fragment f, int novo) {
		if (f.estado < novo) {
			if (f.estado == Fragment.INICIAL) {
				anexar(f);
				f.onCreate(f.estadoSalvo);
				f.estado = Fragment.CRIADO;
			}
			if (f.estado == Fragment.CRIADO && novo > Fragment.CRIADO) {
				if (f.view == null) {
					criarView(f);
				}
				f.onActivityCreated(f.estadoSalvo);
				f.estadoSalvo = null;
				f.estado = Fragment.ATIVIDADE_CRIADA;
			}
			if (f.estado == Fragment.ATIVIDADE_CRIADA && novo > Fragment.ATIVIDADE_CRIADA) {
				f.onStart();
				f.estado = Fragment.INICIADO;
			}
			if (f.estado == Fragment.INICIADO && novo > Fragment.INICIADO) {
				f.onResume();
				f.estado = Fragment.RETOMADO;
			}
		} else if (f.estado > novo) {
			if (f.estado == Fragment.RETOMADO && novo < Fragment.RETOMADO) {
				f.onPause();
				f.estado = Fragment.INICIADO;
			}
			if (f.estado == Fragment.INICIADO && novo < Fragment.INICIADO) {
				f.onStop();
				f.estado = Fragment.ATIVIDADE_CRIADA;
			}
			if (f.estado == Fragment.ATIVIDADE_CRIADA && novo < Fragment.ATIVIDADE_CRIADA) {
				f.onDestroyView();
				if (f.view != null && f.container != null) {
					f.container.removeView(f.view);
				}
				f.view = null;
				f.container = null;
				f.estado = Fragment.CRIADO;
			}
			if (f.estado == Fragment.CRIADO && novo < Fragment.CRIADO) {
				f.onDestroy();
				f.onDetach();
				ativos.remove(f);
				f.atividade = null;
				f.gerenciador = null;
				f.estado = Fragment.INICIAL;
			}
		}
	}

	private void anexar(Fragment f) {
		f.atividade = atividade;
		f.gerenciador = this;
		ativos.add(f);
		f.onAttach(atividade);
	}

	/** Creates the view of a fragment added by a transaction, inside its container. */
	private void criarView(Fragment f) {
		ViewGroup container = null;
		if (f.idContainer != 0) {
			View v = atividade.findViewById(f.idContainer);
			if (!(v instanceof ViewGroup)) {
				throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(f.idContainer)
						+ " for fragment " + f);
			}
			container = (ViewGroup) v;
		}
		f.container = container;
		View view = f.onCreateView(f.getLayoutInflater(f.estadoSalvo), container, f.estadoSalvo);
		f.view = view;
		if (view != null && container != null) {
			container.addView(view);
		}
	}

	private void despachar(int novo) {
		estadoAtual = novo;
		for (Fragment f : new ArrayList<Fragment>(adicionados)) {
			moverPara(f, novo);
		}
	}

	void despacharCriacao() {
		estadoAtual = Fragment.CRIADO;
	}

	void despacharInicio() {
		executarPendentes();
		despachar(Fragment.ATIVIDADE_CRIADA);
		despachar(Fragment.INICIADO);
	}

	void despacharRetomada() {
		executarPendentes();
		despachar(Fragment.RETOMADO);
	}

	void despacharPausa() {
		despachar(Fragment.INICIADO);
	}

	void despacharParada() {
		despachar(Fragment.ATIVIDADE_CRIADA);
	}

	void despacharDestruicao() {
		destruido = true;
		synchronized (pendentes) {
			pendentes.clear();
			handler.removeCallbacks(execucao);
		}
		estadoAtual = Fragment.INICIAL;
		for (Fragment f : new ArrayList<Fragment>(ativos)) {
			moverPara(f, Fragment.INICIAL);
		}
		adicionados.clear();
		pilha.clear();
	}

	void despacharConfiguracao(Configuration configuracao) {
		for (Fragment f : new ArrayList<Fragment>(adicionados)) {
			f.onConfigurationChanged(configuracao);
		}
	}

	boolean despacharCriacaoDoMenu(Menu menu, MenuInflater inflater) {
		boolean mostrar = false;
		for (Fragment f : new ArrayList<Fragment>(adicionados)) {
			if (f.temMenu) {
				f.onCreateOptionsMenu(menu, inflater);
				mostrar = true;
			}
		}
		return mostrar;
	}

	boolean despacharItemSelecionado(MenuItem item) {
		for (Fragment f : new ArrayList<Fragment>(adicionados)) {
			if (f.temMenu && f.onOptionsItemSelected(item)) {
				return true;
			}
		}
		return false;
	}

	/** Saves the added fragments' states; only layout fragments get theirs back on recreation. */
	Bundle salvarEstado() {
		Bundle estados = new Bundle();
		for (Fragment f : new ArrayList<Fragment>(adicionados)) {
			Bundle estado = new Bundle();
			f.onSaveInstanceState(estado);
			// The support library also recreates fragments added by transactions, and their back
			// stack; here those are dropped.
			if (f.doLayout) {
				estados.putBundle(chave(f), estado);
			}
		}
		return estados;
	}

	private static String chave(Fragment f) {
		return "id:" + f.id;
	}

	// ---- Fragments declared in layouts ----

	/** Creates (or reuses) the fragment of a layout's <fragment> tag and returns its view. */
	View criarDoLayout(View pai, Context context, AttributeSet attrs) {
		// Only android:name is read; the support library also accepts the class attribute, and
		// throws when the tag has no id, no tag and no parent with an id, a check skipped here.
		String classe = attrs.getAttributeValue(ANDROID_NS, "name");
		int idTag = attrs.getAttributeResourceValue(ANDROID_NS, "id", View.NO_ID);
		int idPai = pai != null ? pai.getId() : View.NO_ID;
		ViewGroup container = pai instanceof ViewGroup ? (ViewGroup) pai : null;

		Fragment f = idTag != View.NO_ID ? findFragmentById(idTag) : null;
		if (f == null || !f.doLayout) {
			f = instanciar(classe);
			f.doLayout = true;
			f.id = idTag != View.NO_ID ? idTag : idPai;
			f.idContainer = idPai;
			if (estadosSalvos != null) {
				f.estadoSalvo = estadosSalvos.getBundle(chave(f));
			}
			f.adicionado = true;
			adicionados.add(f);
			anexar(f);
			f.onCreate(f.estadoSalvo);
			f.estado = Fragment.CRIADO;
		}
		View view = f.onCreateView(f.getLayoutInflater(f.estadoSalvo), container, f.estadoSalvo);
		if (view == null) {
			throw new IllegalStateException("Fragment " + classe + " did not create a view.");
		}
		if (idTag != View.NO_ID) {
			view.setId(idTag);
		}
		f.view = view;
		if (estadoAtual > Fragment.CRIADO) {
			// setContentView after onCreate: bring it up to the activity's state at once.
			moverPara(f, estadoAtual);
		}
		return view;
	}

	private Fragment instanciar(String classe) {
		try {
			Class<?> c = Class.forName(classe, true, atividade.getClass().getClassLoader());
			return (Fragment) c.getConstructor().newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Cannot instantiate fragment " + classe
					+ ": it must be a public class with a public no-arg constructor", e);
		}
	}
}
