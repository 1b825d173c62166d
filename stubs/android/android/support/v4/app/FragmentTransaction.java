// Stand-in for android.support.v4.app.FragmentTransaction: records replace operations and an
// optional back stack entry; commit() hands it to the FragmentManager, which runs it on the main
// thread after the current message.
package android.support.v4.app;

import java.util.ArrayList;

public class FragmentTransaction {

	/** One replace: the fragment that goes into the container and the ones it took out. */
	static final class Operacao {
		final int idContainer;
		final Fragment fragment;
		final ArrayList<Fragment> removidos = new ArrayList<Fragment>();

		Operacao(int idContainer, Fragment fragment) {
			this.idContainer = idContainer;
			this.fragment = fragment;
		}
	}

	final FragmentManager gerenciador;
	final ArrayList<Operacao> operacoes = new ArrayList<Operacao>();
	boolean naPilha;

	FragmentTransaction(FragmentManager gerenciador) {
		this.gerenciador = gerenciador;
	}

	public FragmentTransaction replace(int containerViewId, Fragment fragment) {
		operacoes.add(new Operacao(containerViewId, fragment));
		return this;
	}

	public FragmentTransaction addToBackStack(String name) {
		naPilha = true;
		return this;
	}

	/** Schedules the transaction; returns a back stack entry number, or -1 without addToBackStack. */
	public int commit() {
		return gerenciador.enfileirar(this);
	}
}
