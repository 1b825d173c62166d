/*
 * Holds a list of Aeroporto entries and an update timestamp string, and passes message and status
 * to the RespostaPadrao constructor. The list starts empty. It fills either through the add
 * methods or through the list that getAeroportos returns, and both routes change the same
 * contents. Each Aeroporto is a nested value holder whose eleven String fields are final and are
 * set once by its constructor.
 */
package br.gov.cyraren.android.voos.rest.dominio;

import java.util.ArrayList;
import java.util.List;

public class RespostaAeroportos extends RespostaPadrao {

	/**
	 * Created empty together with the object and never replaced. ArrayList keeps insertion order
	 * and accepts duplicate and null entries.
	 */
	private final List<Aeroporto> aeroportos = new ArrayList<Aeroporto>();

	private final String dataHoraAtualizacao;

	public RespostaAeroportos(String mensagem, String status,
			String dataHoraAtualizacao) {
		super(mensagem, status);

		this.dataHoraAtualizacao = dataHoraAtualizacao;
	}

	public String getDataHoraAtualizacao() {
		return dataHoraAtualizacao;
	}

	/**
	 * Returns the internal list itself, not a copy, so a caller's edits show up in every later
	 * read of this object.
	 */
	public List<Aeroporto> getAeroportos() {
		return aeroportos;
	}

	/**
	 * Inserts at location and shifts later entries right. location must lie between 0 and the
	 * current size, or ArrayList throws IndexOutOfBoundsException.
	 */
	public void add(int location, Aeroporto object) {
		aeroportos.add(location, object);
	}

	public boolean add(Aeroporto object) {
		return aeroportos.add(object);
	}

	public Aeroporto remove(int location) {
		return aeroportos.remove(location);
	}

	/**
	 * Aeroporto does not override equals, so only the first entry that is the very same instance
	 * is removed. The method returns false when no entry matches.
	 */
	public boolean remove(Object object) {
		return aeroportos.remove(object);
	}

	public final static class Aeroporto {

		private final String fraseCompartilhamento;

		private final String id;

		private final String imagem;

		private final String nome;

		private final String nomeReduzido;

		private final String nomeLocalidade;

		private final String nomePais;

		private final String sigla;

		private final String tituloFraseCompartilhamento;

		/**
		 * Latitude and longitude are kept as the strings received; nothing here parses them or
		 * checks their range.
		 */
		private final String latitude;

		private final String longitude;

		public Aeroporto(String fraseCompartilhamento, String id,
				String imagem, String nome, String nomeReduzido,
				String nomeLocalidade, String nomePais, String sigla,
				String tituloFraseCompartilhamento, String latitude,
				String longitude) {
			this.fraseCompartilhamento = fraseCompartilhamento;
			this.id = id;
			this.imagem = imagem;
			this.nome = nome;
			this.nomeReduzido = nomeReduzido;
			this.nomeLocalidade = nomeLocalidade;
			this.nomePais = nomePais;
			this.sigla = sigla;
			this.tituloFraseCompartilhamento = tituloFraseCompartilhamento;
			this.latitude = latitude;
			this.longitude = longitude;
		}

		public String getFraseCompartilhamento() {
			return fraseCompartilhamento;
		}

		public String getId() {
			return id;
		}

		public String getImagem() {
			return imagem;
		}

		public String getNome() {
			return nome;
		}

		public String getNomeReduzido() {
			return nomeReduzido;
		}

		public String getNomeLocalidade() {
			return nomeLocalidade;
		}

		public String getNomePais() {
			return nomePais;
		}

		public String getSigla() {
			return sigla;
		}

		public String getTituloFraseCompartilhamento() {
			return tituloFraseCompartilhamento;
		}

		public String getLatitude() {
			return latitude;
		}

		public String getLongitude() {
			return longitude;
		}

	}
}
