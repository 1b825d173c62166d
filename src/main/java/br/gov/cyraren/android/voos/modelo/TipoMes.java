/*
 * Lists the twelve months with a three-letter abbreviation for each language and maps 1-based
 * month numbers to them. getSigla picks the abbreviation for a given TipoIdioma.
 */
package br.gov.cyraren.android.voos.modelo;

import android.util.SparseArray;

public enum TipoMes {
	JANEIRO("JAN", "JAN", "JAN"),
	FEVEREIRO("FEV", "FEV", "FEV"),
	MARCO("MAR", "MAR", "MAR"),
	ABRIL("ABR", "ABR", "ABR"),
	MAIO("MAI", "MAI", "MAI"),
	JUNHO("JUN", "JUN", "JUN"),
	JULHO("JUL", "JUL", "JUL"),
	AGOSTO("AGO", "AGO", "AGO"),
	SETEMBRO("SET", "SET", "SET"),
	OUTUBRO("OUT", "OUT", "OUT"),
	NOVEMBRO("NOV", "NOV", "NOV"),
	DEZEMBRO("DEZ", "DEZ", "DEZ");
	
	private static final SparseArray<TipoMes> mapa;
	
	static {
		mapa = new SparseArray<TipoMes>();
		TipoMes [ ] meses = TipoMes.values();
		
		for (TipoMes mes : meses) {
			// Keys run from 1 to 12, so getPorIndice(1) gives JANEIRO and 0 or 13 give null; a
			// Calendar.MONTH value, which is 0-based, needs 1 added first.
			mapa.put(mes.ordinal() + 1, mes);
		}
		
	}
	
	public static TipoMes getPorIndice(int indice) {
		return mapa.get(indice);
	}
	
	private final String siglaPortugues;
	private final String siglaIngles;
	private final String siglaEspanhol;
	
	private TipoMes(String siglaPortugues, String siglaIngles, String siglaEspanhol) {
		this.siglaPortugues = siglaPortugues;
		this.siglaIngles = siglaIngles;
		this.siglaEspanhol = siglaEspanhol;
	}

	public String getSigla(TipoIdioma idioma) {
		String sigla;
		
		// A null idioma throws here, and the default branch falls back to Portuguese for any
		// constant not listed.
		switch (idioma) {
		case PORTUGUES:
			sigla = siglaPortugues;
			break;
		case INGLES:
			sigla = siglaIngles;
			break;
		case ESPANHOL:
			sigla = siglaEspanhol;
			break;
		default:
			sigla = siglaPortugues;		
		}
		
		return sigla;
	}
	
	public String getSiglaPortugues() {
		return siglaPortugues;
	}

	public String getSiglaIngles() {
		return siglaIngles;
	}

	public String getSiglaEspanhol() {
		return siglaEspanhol;
	}
	
}
