/*
 * Names the configuration settings, each with a description key, and indexes them in a map for
 * lookup by string.
 */
package br.gov.cyraren.android.voos.modelo;

import java.util.HashMap;

public enum TipoConfiguracao {
	IDIOMA("CONFIGURACOES_IDIOMA"),
	STATUS_REDE("CONFIGURACOES_STATUS_REDE");

	private static final HashMap<String, TipoConfiguracao> mapa;
	
	static {
		mapa = new HashMap<String, TipoConfiguracao>();
		TipoConfiguracao [ ] configuracoes = TipoConfiguracao.values();
		
		for (TipoConfiguracao configuracao : configuracoes) {
			// toString() on this enum is the constant name, so lookups match "IDIOMA" or
			// "STATUS_REDE", and any other string returns null.
			mapa.put(configuracao.toString(), configuracao);
		}
	}
	
	public static TipoConfiguracao getConfiguracaoPorDescricao(String descricao) {
		return mapa.get(descricao);
	}
	
	private String descricao;
	
	private TipoConfiguracao(String descricao) {
		this.descricao = descricao;
	}
	
	public String getDescricao() {
		return descricao;
	}
}
