/*
 * Models one guide section with an icon URL, a name and a recording date. It is persisted to the
 * SecaoGuia table and can be passed between Android components as a Parcelable. writeToParcel and
 * the private Parcel constructor, which CREATOR invokes, must write and read id, urlIcone, nome
 * and the date's milliseconds in the same order, or the fields come back shifted.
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
 * Representa uma seção do guia
 */
@Tabela("SecaoGuia")
public class SecaoGuia implements Entidade, Parcelable{

	private static final long serialVersionUID = 1L;
	

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public Long getId() {
		return id;
	}


	public String getUrlIcone() {
		return urlIcone;
	}


	public void setUrlIcone(String urlIcone) {
		this.urlIcone = urlIcone;
	}


	public String getNome() {
		return nome;
	}


	public void setNome(String nome) {
		this.nome = nome;
	}


	public Calendar getDataDeGravacao() {
		return dataDeGravacao;
	}


	public void setDataDeGravacao(Calendar dataDeGravacao) {
		this.dataDeGravacao = dataDeGravacao;
	}


	private Long id;
	
	@Coluna(name = "urlIcone", type = TipoColuna.TEXT)	
	private String urlIcone;
	
	@Coluna(name = "nome", type = TipoColuna.TEXT)	
	private String nome;

	@Coluna(name = "dataDeGravacao", type = TipoColuna.INTEGER)	
	private Calendar dataDeGravacao;
	
	/**
	 * Android finds this field by name to rebuild instances from a Parcel, so it must stay public,
	 * static and named CREATOR.
	 */
	public static final Parcelable.Creator<SecaoGuia> CREATOR = new Parcelable.Creator<SecaoGuia>() {
        public SecaoGuia createFromParcel(Parcel in) {
            return new SecaoGuia(in);
        }

        public SecaoGuia[] newArray(int size) {
            return new SecaoGuia[size];
        }
    };
    
    public SecaoGuia() {
		
	}
    
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // id is unboxed and dataDeGravacao is dereferenced here, so both must be non-null before
        // the object is parceled.
        dest.writeLong(id);
        dest.writeString(urlIcone);
        dest.writeString(nome);
        dest.writeLong(dataDeGravacao.getTimeInMillis());
    }
    
    private SecaoGuia(Parcel in) {
    	id = in.readLong();
    	urlIcone = in.readString();
        nome = in.readString();
        // Only the instant survives parceling; the rebuilt Calendar takes the default time zone
        // and locale from Calendar.getInstance().
        dataDeGravacao = Calendar.getInstance();
        dataDeGravacao.setTimeInMillis(in.readLong());
    }
}
