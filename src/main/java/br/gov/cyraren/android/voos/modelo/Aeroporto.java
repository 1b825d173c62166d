/*
 * Holds one airport: the fields read from the server by
 * NegocioFacade.carregarAtualizacaoAeroportos, plus the current situation, temperature and
 * weather, which Localizacao.getAeroportoAtual(true) fills in and saves back with the DAO's
 * update. Each field marked @Coluna names its column and storage type. Every airport from one load
 * gets the same dataDeGravacao, so rows from earlier loads can be found and removed by that value.
 */
package br.gov.cyraren.android.voos.modelo;

import br.gov.cyraren.android.voos.util.persistencia.Coluna;
import br.gov.cyraren.android.voos.util.persistencia.Entidade;
import br.gov.cyraren.android.voos.util.persistencia.Tabela;
import br.gov.cyraren.android.voos.util.persistencia.TipoColuna;

import java.util.Calendar;

/**
 * Representa um aeroporto, com os dados do servidor e a situação atual (tempo, temperatura).
 */
@Tabela("Aeroporto")
public class Aeroporto implements Entidade {

	private static final long serialVersionUID = 1L;

	private Long id;

	/**
	 * Share text and its title (see tituloFraseCompartilhamento) are stored exactly as the server
	 * sends them.
	 */
	@Coluna(name = "fraseCompartilhamento", type = TipoColuna.TEXT)
	private String fraseCompartilhamento;

	@Coluna(name = "urlImagem", type = TipoColuna.TEXT)
	private String urlImagem;

	@Coluna(name = "nome", type = TipoColuna.TEXT)
	private String nome;

	@Coluna(name = "nomeReduzido", type = TipoColuna.TEXT)
	private String nomeReduzido;

	@Coluna(name = "nomeLocalidade", type = TipoColuna.TEXT)
	private String nomeLocalidade;

	@Coluna(name = "nomePais", type = TipoColuna.TEXT)
	private String nomePais;

	/**
	 * The lookup key: Localizacao saves this sigla in the preferences and finds the airport again
	 * with recuperarAeroportoPorSigla, and the downloaded image is named sigla_idAeroporto in the
	 * private "aero" directory.
	 */
	@Coluna(name = "sigla", type = TipoColuna.TEXT)
	private String sigla;

	/**
	 * The server's own identifier, kept as text and separate from id; it is the second half of the
	 * image file name.
	 */
	@Coluna(name = "idAeroporto", type = TipoColuna.TEXT)
	private String idAeroporto;

	@Coluna(name = "tituloFraseCompartilhamento", type = TipoColuna.TEXT)
	private String tituloFraseCompartilhamento;

	/**
	 * situacao, temperatura and clima are not set when airports are loaded; they are filled only
	 * when the server's details reply has status "ok", with clima taken from the weather
	 * conditions.
	 */
	@Coluna(name = "situacao", type = TipoColuna.TEXT)
	private String situacao;

	@Coluna(name = "temperatura", type = TipoColuna.TEXT)
	private String temperatura;

	@Coluna(name = "clima", type = TipoColuna.TEXT)
	private String clima;

	/**
	 * Language code of the load, lowercase as returned by getIdiomaAtual, for example "pt".
	 */
	@Coluna(name = "idioma", type = TipoColuna.TEXT)
	private String idioma;

	/**
	 * Latitude and longitude are null when the server value is blank or not a number; otherwise "
	 * -15.5 " is read as -15.5. Both feed the nearest-airport query.
	 */
	@Coluna(name = "latitude", type = TipoColuna.REAL)
	private Double latitude;

	@Coluna(name = "longitude", type = TipoColuna.REAL)
	private Double longitude;

	/**
	 * The Calendar is kept in an INTEGER column, as epoch milliseconds.
	 */
	@Coluna(name = "dataDeGravacao", type = TipoColuna.INTEGER)
	private Calendar dataDeGravacao;

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public Long getId() {
		return id;
	}

	public String getFraseCompartilhamento() {
		return fraseCompartilhamento;
	}

	public void setFraseCompartilhamento(String fraseCompartilhamento) {
		this.fraseCompartilhamento = fraseCompartilhamento;
	}

	public String getUrlImagem() {
		return urlImagem;
	}

	public void setUrlImagem(String urlImagem) {
		this.urlImagem = urlImagem;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getNomeReduzido() {
		return nomeReduzido;
	}

	public void setNomeReduzido(String nomeReduzido) {
		this.nomeReduzido = nomeReduzido;
	}

	public String getNomeLocalidade() {
		return nomeLocalidade;
	}

	public void setNomeLocalidade(String nomeLocalidade) {
		this.nomeLocalidade = nomeLocalidade;
	}

	public String getNomePais() {
		return nomePais;
	}

	public void setNomePais(String nomePais) {
		this.nomePais = nomePais;
	}

	public String getSigla() {
		return sigla;
	}

	public void setSigla(String sigla) {
		this.sigla = sigla;
	}

	public String getIdAeroporto() {
		return idAeroporto;
	}

	public void setIdAeroporto(String idAeroporto) {
		this.idAeroporto = idAeroporto;
	}

	public String getTituloFraseCompartilhamento() {
		return tituloFraseCompartilhamento;
	}

	public void setTituloFraseCompartilhamento(String tituloFraseCompartilhamento) {
		this.tituloFraseCompartilhamento = tituloFraseCompartilhamento;
	}

	public String getSituacao() {
		return situacao;
	}

	public void setSituacao(String situacao) {
		this.situacao = situacao;
	}

	public String getTemperatura() {
		return temperatura;
	}

	public void setTemperatura(String temperatura) {
		this.temperatura = temperatura;
	}

	public String getClima() {
		return clima;
	}

	public void setClima(String clima) {
		this.clima = clima;
	}

	public void setIdioma(String idioma) {
		this.idioma = idioma;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public void setDataDeGravacao(Calendar dataDeGravacao) {
		this.dataDeGravacao = dataDeGravacao;
	}
}
