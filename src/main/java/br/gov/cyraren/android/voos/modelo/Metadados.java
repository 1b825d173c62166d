/*
 * Holds app-wide state stored in the Metadados table: update timestamps for airports, airlines and
 * the guide, a user registration id, and a byte of bit flags. Each @Coluna field matches a column
 * of the same name declared in IvoDbVersao1, while id carries no annotation and is handled through
 * the Entidade accessors. The tutorial-seen state is bit 0 of flags, and it is reached only
 * through isTutorialVisto and setTutorialVisto.
 */
package br.gov.cyraren.android.voos.modelo;

import br.gov.cyraren.android.voos.util.VoosOnlineUtils;
import br.gov.cyraren.android.voos.util.persistencia.Coluna;
import br.gov.cyraren.android.voos.util.persistencia.Entidade;
import br.gov.cyraren.android.voos.util.persistencia.Tabela;
import br.gov.cyraren.android.voos.util.persistencia.TipoColuna;

import java.util.Calendar;

@Tabela("Metadados")
public class Metadados implements Entidade{

	private static final long serialVersionUID = 1L;

	private Long id;
	private final byte MASCARA_TUTORIAL_VISTO = 0x01;
	
	@Coluna(name = "flags", type = TipoColuna.INTEGER)
	private Byte flags = 0x00;
	
	@Coluna(name = "dataAtualizacaoAeroportos", type = TipoColuna.INTEGER)
	private Calendar dataAtualizacaoAeroportos;

	@Coluna(name = "dataAtualizacaoCias", type = TipoColuna.INTEGER)	
	private Calendar dataAtualizacaoCias;

	@Coluna(name = "dataAtualizacaoGuia", type = TipoColuna.INTEGER)	
	private Calendar dataAtualizacaoGuia;

	@Coluna(name = "idRegistroUsuario", type = TipoColuna.TEXT)	
	private String idRegistroUsuario;

	
	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public Long getId() {
		return id;
	}

	public Calendar getDataAtualizacaoAeroportos() {
		return dataAtualizacaoAeroportos;
	}

	public void setDataAtualizacaoAeroportos(Calendar dataAtualizacaoAeroportos) {
		this.dataAtualizacaoAeroportos = dataAtualizacaoAeroportos;
	}

	public Calendar getDataAtualizacaoCias() {
		return dataAtualizacaoCias;
	}

	public void setDataAtualizacaoCias(Calendar dataAtualizacaoCias) {
		this.dataAtualizacaoCias = dataAtualizacaoCias;
	}

	public Calendar getDataAtualizacaoGuia() {
		return dataAtualizacaoGuia;
	}

	public void setDataAtualizacaoGuia(Calendar dataAtualizacaoGuia) {
		this.dataAtualizacaoGuia = dataAtualizacaoGuia;
	}

	public String getIdRegistroUsuario() {
		return idRegistroUsuario;
	}

	public void setIdRegistroUsuario(String idRegistroUsuario) {
		this.idRegistroUsuario = idRegistroUsuario;
	}

    public boolean isTutorialVisto() {
        // Masking with 0x01 leaves either 0 or 1, so comparing with 1 is true exactly when bit 0
        // is set; for example, flags 0x03 & 0x01 = 1 gives true.
        return ((flags & MASCARA_TUTORIAL_VISTO) == 1);
    }

    public void setTutorialVisto(boolean visto) {
    	// The helper receives the current byte, the wanted state and the mask, and its returned
    	// value replaces flags.
    	flags = VoosOnlineUtils.changeFlagState(flags, visto,
                MASCARA_TUTORIAL_VISTO);
    }
	
}
