/*
 * Holds one item of a passenger-guide section, saved as a row and passed between components as a
 * Parcelable. It points to its section through idSecao. writeToParcel and the private Parcel
 * constructor must handle the fields in the same order.
 */
package br.gov.cyraren.android.voos.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import br.gov.cyraren.android.voos.util.persistencia.Coluna;
import br.gov.cyraren.android.voos.util.persistencia.Entidade;
import br.gov.cyraren.android.voos.util.persistencia.Tabela;
import br.gov.cyraren.android.voos.util.persistencia.TipoColuna;

import java.util.Calendar;

/**
 * Representa um conteúdo (item) de uma seção do guia
 */
@Tabela("ConteudoGuia")
public class ConteudoGuia implements Entidade, Parcelable {

	private static final long serialVersionUID = 1L;

	private Long id;

	@Coluna(name = "titulo", type = TipoColuna.TEXT)
	private String titulo;

	@Coluna(name = "texto", type = TipoColuna.TEXT)
	private String texto;

	/**
	 * The id the parent section holds right after its insert; the guide's items are matched to a
	 * section by this value.
	 */
	@Coluna(name = "idSecao", type = TipoColuna.INTEGER)
	private Long idSecao;

	@Coluna(name = "dataDeGravacao", type = TipoColuna.INTEGER)
	private Calendar dataDeGravacao;

	/**
	 * Used by Android to rebuild items from a Parcel; createFromParcel hands off to the private
	 * constructor.
	 */
	public static final Parcelable.Creator<ConteudoGuia> CREATOR = new Parcelable.Creator<ConteudoGuia>() {
		public ConteudoGuia createFromParcel(Parcel in) {
			return new ConteudoGuia(in);
		}

		public ConteudoGuia[] newArray(int size) {
			return new ConteudoGuia[size];
		}
	};

	public ConteudoGuia() {

	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public Long getId() {
		return id;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public String getTexto() {
		return texto;
	}

	public void setTexto(String texto) {
		this.texto = texto;
	}

	public void setIdSecao(Long idSecao) {
		this.idSecao = idSecao;
	}

	public void setDataDeGravacao(Calendar dataDeGravacao) {
		this.dataDeGravacao = dataDeGravacao;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the read order in ConteudoGuia(Parcel); id, idSecao and
	 * dataDeGravacao must not be null.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(titulo);
		dest.writeString(texto);
		dest.writeLong(idSecao);
		dest.writeLong(dataDeGravacao.getTimeInMillis());
	}

	/**
	 * Reads back id, titulo, texto, idSecao and the time in milliseconds, in the order
	 * writeToParcel wrote them.
	 */
	private ConteudoGuia(Parcel in) {
		id = in.readLong();
		titulo = in.readString();
		texto = in.readString();
		idSecao = in.readLong();
		// A new Calendar in the default time zone, set to the written instant, so the time
		// survives but the original zone does not.
		dataDeGravacao = Calendar.getInstance();
		dataDeGravacao.setTimeInMillis(in.readLong());
	}
}
