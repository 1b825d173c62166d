/*
 * Mirrors the airport response for Companhia entries: a list that starts empty, an update
 * timestamp string, and message and status forwarded to RespostaPadrao. getCompanhias returns the
 * same list that add and remove change, not a copy.
 */
package br.gov.cyraren.android.voos.rest.dominio;

import java.util.ArrayList;
import java.util.List;

public class RespostaCompanhias extends RespostaPadrao {

	private final List<Companhia> companhias = new ArrayList<Companhia>();

	private final String dataHoraAtualizacao;

	public RespostaCompanhias(String mensagem, String status,
			String dataHoraAtualizacao) {
		super(mensagem, status);

		this.dataHoraAtualizacao = dataHoraAtualizacao;
	}

	public String getDataHoraAtualizacao() {
		return dataHoraAtualizacao;
	}

	public List<Companhia> getCompanhias() {
		return companhias;
	}

	public void add(int location, Companhia object) {
		companhias.add(location, object);
	}

	public boolean add(Companhia object) {
		return companhias.add(object);
	}

	public Companhia remove(int location) {
		return companhias.remove(location);
	}

	/**
	 * Companhia has no equals override, so removal matches by identity and takes out at most the
	 * first matching entry.
	 */
	public boolean remove(Object object) {
		return companhias.remove(object);
	}

	public final static class Companhia {

		private final String logo;

		private final String nome;

		private final String sigla;

		public Companhia(String logo, String nome, String sigla) {
			this.logo = logo;
			this.nome = nome;
			this.sigla = sigla;
		}

		public String getLogo() {
			return logo;
		}

		public String getNome() {
			return nome;
		}

		public String getSigla() {
			return sigla;
		}
	}
}
