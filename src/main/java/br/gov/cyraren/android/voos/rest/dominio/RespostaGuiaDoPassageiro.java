/*
 * Builds a two-level guide: a list of Secao, where each Secao has an icon string, a name and its
 * own list of Item entries holding texto and titulo. Both lists start empty. They grow through the
 * add methods or through the list their getter returns, which is the same instance. The update
 * timestamp, and the message and status forwarded to RespostaPadrao, are set once in the
 * constructor.
 */
package br.gov.cyraren.android.voos.rest.dominio;

import java.util.ArrayList;
import java.util.List;

public class RespostaGuiaDoPassageiro extends RespostaPadrao {

	private final List<Secao> secoes = new ArrayList<Secao>();

	private final String ultimaAtualizacao;

	public RespostaGuiaDoPassageiro(String mensagem, String status,
			String ultimaAtualizacao) {
		super(mensagem, status);

		this.ultimaAtualizacao = ultimaAtualizacao;
	}

	public String getUltimaAtualizacao() {
		return ultimaAtualizacao;
	}

	public List<Secao> getSecoes() {
		return secoes;
	}

	public void add(int location, Secao object) {
		secoes.add(location, object);
	}

	public boolean add(Secao object) {
		return secoes.add(object);
	}

	public Secao remove(int location) {
		return secoes.remove(location);
	}

	public boolean remove(Object object) {
		return secoes.remove(object);
	}

	public static final class Item {

		private final String texto;

		private final String titulo;

		public Item(String texto, String titulo) {
			this.texto = texto;
			this.titulo = titulo;
		}

		public String getTexto() {
			return texto;
		}

		public String getTitulo() {
			return titulo;
		}
	}

	/**
	 * Items go in only after the Secao exists, since its constructor takes just the icon and the
	 * name.
	 */
	public static final class Secao {

		private final List<Item> itens = new ArrayList<Item>();

		private final String icone;

		private final String nome;

		public Secao(String icone, String nome) {
			this.icone = icone;
			this.nome = nome;
		}

		public String getIcone() {
			return icone;
		}

		public List<Item> getItens() {
			return itens;
		}

		public String getNome() {
			return nome;
		}

		public void add(int location, Item object) {
			itens.add(location, object);
		}

		public boolean add(Item object) {
			return itens.add(object);
		}

		public Item remove(int location) {
			return itens.remove(location);
		}

		public boolean remove(Object object) {
			return itens.remove(object);
		}

	}

}
