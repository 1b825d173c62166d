/*
 * Defines the first version of the SQLite schema as five CREATE TABLE statements. The constructor
 * builds them once and getSchema hands them out, while getUpdates contributes no statements. The
 * Metadados statement declares id plus exactly the columns named by the @Coluna fields of
 * Metadados, with the same TEXT and INTEGER types.
 */
package br.gov.cyraren.android.voos.modelo.versao;

import br.gov.cyraren.android.voos.util.persistencia.DatabaseVersion;

public class IvoDbVersao1 extends DatabaseVersion {
	
	final String aeroporto;

	final String companhiaAerea;
	
	final String metadados;
	
	final String secaoGuia;
	
	final String conteudoGuia;
	
	public IvoDbVersao1() {
		// INTEGER PRIMARY KEY makes id an alias of SQLite's rowid, so an insert without an id gets
		// a new unique value.
		aeroporto = "CREATE TABLE Aeroporto("
                + "  id INTEGER PRIMARY KEY "
			    + ", fraseCompartilhamento TEXT NOT NULL"
			    + ", urlImagem TEXT "
			    + ", nome TEXT "
			    + ", nomeReduzido TEXT "
			    + ", nomeLocalidade TEXT "
			    + ", nomePais TEXT "
			    + ", sigla TEXT "
			    + ", idAeroporto TEXT "
			    + ", tituloFraseCompartilhamento TEXT "
			    + ", situacao TEXT "
			    + ", temperatura TEXT "
			    + ", clima TEXT "
			    + ", idioma TEXT "
			    + ", latitude REAL "
			    + ", longitude REAL "
			    + ", dataDeGravacao INTEGER "
			    + ", flags INTEGER "
	            + ")";
		
		// Inserts that leave urlLogo or nome null fail the NOT NULL constraint, as a null
		// fraseCompartilhamento does for Aeroporto.
		companhiaAerea = "CREATE TABLE CompanhiaAerea("
                + "  id INTEGER PRIMARY KEY "
			    + ", urlLogo TEXT NOT NULL"
			    + ", nome TEXT NOT NULL"
			    + ", sigla TEXT"
			    + ", dataDeGravacao INTEGER"
			    + ", flags INTEGER"
	            + ")";
		
		metadados = "CREATE TABLE Metadados("
                + "  id INTEGER PRIMARY KEY "
			    + ", dataAtualizacaoAeroportos INTEGER"
			    + ", dataAtualizacaoCias INTEGER"
			    + ", dataAtualizacaoGuia INTEGER"
			    + ", idRegistroUsuario TEXT"
			    + ", flags INTEGER"
	            + ")";
		
		secaoGuia = "CREATE TABLE SecaoGuia("
                + "  id INTEGER PRIMARY KEY "
			    + ", urlIcone TEXT"
			    + ", nome TEXT"
			    + ", dataDeGravacao INTEGER"
			    + ", flags INTEGER"
	            + ")";
		
		conteudoGuia = "CREATE TABLE ConteudoGuia("
                + "  id INTEGER PRIMARY KEY "
			    + ", titulo TEXT"
			    + ", texto TEXT"
			    + ", idSecao INTEGER"
			    + ", dataDeGravacao INTEGER"
			    + ", flags INTEGER"
	            + ")";
	}
	
	@Override
	public String getSchema() {
		// The statements are appended in a fixed order, each followed by a newline; none contains
		// a newline itself, so every line of the result is exactly one statement.
		final StringBuilder builder = new StringBuilder();
		builder.append(aeroporto);
		builder.append("\n");
		builder.append(companhiaAerea);
		builder.append("\n");
		builder.append(metadados);
		builder.append("\n");
		builder.append(secaoGuia);
		builder.append("\n");
		builder.append(conteudoGuia);
		builder.append("\n");
		return builder.toString();

	}

	@Override
	public String getUpdates() {
		// The builder receives no appends, so the result is always an empty string.
		final StringBuilder builder = new StringBuilder();
		return builder.toString();
	}

}
