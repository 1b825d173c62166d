/*
 * Holds a list of Voo entries that starts empty and changes through the add and remove methods, or
 * through getVoosEncontrados, which returns that same list. Each Voo stores its data as final
 * strings. The departure and arrival times also get an epoch-millisecond value, which
 * VoosOnlineUtils.parseTimestamp computes on first request and a non-final field caches. The
 * no-argument Voo constructor builds a marker instance whose every String field is PLACEHOLDER_ID.
 */
package br.gov.cyraren.android.voos.rest.dominio;

import br.gov.cyraren.android.voos.util.VoosOnlineUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RespostaVoos extends RespostaPadrao {

	private final List<Voo> voosEncontrados = new ArrayList<Voo>();

	public RespostaVoos(String mensagem, String status) {
		super(mensagem, status);
	}

	public List<Voo> getVoosEncontrados() {
		return voosEncontrados;
	}

	public void add(int location, Voo object) {
		voosEncontrados.add(location, object);
	}

	public boolean add(Voo object) {
		return voosEncontrados.add(object);
	}

	public Voo remove(int location) {
		return voosEncontrados.remove(location);
	}

	public boolean remove(Object object) {
		return voosEncontrados.remove(object);
	}

	public final static class Voo {

		/**
		 * Every String field of a Voo built by the no-argument constructor equals this value.
		 * Comparing getId() with it tells that marker instance apart from one built with real
		 * data.
		 */
		public static final String PLACEHOLDER_ID = "LISTA_VOOS_PESQUISA_MOSTRAR_FINALIZADOS";

		// Long.MIN_VALUE marks a time that has not been parsed yet
		private Long horarioDeEmbarqueUTC = Long.MIN_VALUE;

		/**
		 * Has its own sentinel, separate from the departure time, so a failed parse of one time
		 * leaves the other's cached value untouched.
		 */
		private Long horarioDeDesembarqueUTC = Long.MIN_VALUE;

		private final String id;

		private final String aeroportoDeDestino;

		private final String aeroportoDeOrigem;

		private final String companhiaAerea;

		private final String horarioDeDesembarque;

		private final String horarioDeEmbarque;

		private final String idAeroportoDeDestino;

		private final String idAeroportoDeOrigem;

		private final String numeroDoVoo;

		private final String situacaoDoVoo;

		private final String data;

		private final String vooFoiMarcadoComoFavorito;

		/**
		 * The two UTC fields keep their sentinel. Because PLACEHOLDER_ID is not null, the UTC
		 * getters will pass it to parseTimestamp.
		 */
		public Voo() {
			id = Voo.PLACEHOLDER_ID;

			aeroportoDeDestino = Voo.PLACEHOLDER_ID;
			aeroportoDeOrigem = Voo.PLACEHOLDER_ID;
			companhiaAerea = Voo.PLACEHOLDER_ID;
			horarioDeDesembarque = Voo.PLACEHOLDER_ID;
			horarioDeEmbarque = Voo.PLACEHOLDER_ID;
			idAeroportoDeDestino = Voo.PLACEHOLDER_ID;
			idAeroportoDeOrigem = Voo.PLACEHOLDER_ID;
			numeroDoVoo = Voo.PLACEHOLDER_ID;
			situacaoDoVoo = Voo.PLACEHOLDER_ID;

			data = Voo.PLACEHOLDER_ID;
			vooFoiMarcadoComoFavorito = Voo.PLACEHOLDER_ID;
		}

		public Voo(String id, String aeroportoDeDestino,
				String aeroportoDeOrigem, String companhiaAerea,
				String horarioDeDesembarque, String horarioDeEmbarque,
				String idAeroportoDeDestino, String idAeroportoDeOrigem,
				String numeroDoVoo, String situacaoDoVoo, String data,
				String vooFoiMarcadoComoFavorito) {
			this.id = id;
			this.aeroportoDeDestino = aeroportoDeDestino;
			this.aeroportoDeOrigem = aeroportoDeOrigem;
			this.companhiaAerea = companhiaAerea;
			this.horarioDeDesembarque = horarioDeDesembarque;
			this.horarioDeEmbarque = horarioDeEmbarque;
			this.idAeroportoDeDestino = idAeroportoDeDestino;
			this.idAeroportoDeOrigem = idAeroportoDeOrigem;
			this.numeroDoVoo = numeroDoVoo;
			this.situacaoDoVoo = situacaoDoVoo;
			this.data = data;
			this.vooFoiMarcadoComoFavorito = vooFoiMarcadoComoFavorito;
		}

		public String getId() {
			return id;
		}

		public String getAeroportoDeDestino() {
			return aeroportoDeDestino;
		}

		public String getAeroportoDeOrigem() {
			return aeroportoDeOrigem;
		}

		public String getCompanhiaAerea() {
			return companhiaAerea;
		}

		public String getHorarioDeDesembarque() {
			return horarioDeDesembarque;
		}

		public String getHorarioDeEmbarque() {
			return horarioDeEmbarque;
		}

		public String getIdAeroportoDeDestino() {
			return idAeroportoDeDestino;
		}

		public String getIdAeroportoDeOrigem() {
			return idAeroportoDeOrigem;
		}

		public String getNumeroDoVoo() {
			return numeroDoVoo;
		}

		public String getSituacaoDoVoo() {
			return situacaoDoVoo;
		}

		public String getData() {
			return data;
		}

		public String getVooFoiMarcadoComoFavorito() {
			return vooFoiMarcadoComoFavorito;
		}

		/**
		 * Parses once and caches the result. While the field holds Long.MIN_VALUE and the text is
		 * not null, it parses the text and stores getTimeInMillis, which counts milliseconds since
		 * the epoch whatever the time zone. A null time returns Long.MIN_VALUE without parsing. On
		 * ParseException the error is logged, the field keeps Long.MIN_VALUE and the next call
		 * tries again. The method never returns null.
		 */
		public Long getHorarioDeEmbarqueUTC() {
			try {
				// The Long field is unboxed here, so this compares numeric values, not object
				// identity.
				if (horarioDeEmbarqueUTC == Long.MIN_VALUE
						&& this.horarioDeEmbarque != null) {
					final Calendar horarioDeEmbarque = VoosOnlineUtils
							.parseTimestamp(this.horarioDeEmbarque);
					horarioDeEmbarqueUTC = horarioDeEmbarque.getTimeInMillis();
				}
			} catch (final ParseException e) {
				VoosOnlineUtils.log(e);
			}
			return horarioDeEmbarqueUTC;
		}

		/**
		 * Uses the same parse-once-and-cache steps as getHorarioDeEmbarqueUTC, applied to the
		 * arrival time string and its own sentinel field.
		 */
		public Long getHorarioDeDesembarqueUTC() {
			try {
				if (horarioDeDesembarqueUTC == Long.MIN_VALUE
						&& this.horarioDeDesembarque != null) {
					final Calendar horarioDeDesembarque = VoosOnlineUtils
							.parseTimestamp(this.horarioDeDesembarque);
					horarioDeDesembarqueUTC = horarioDeDesembarque
							.getTimeInMillis();
				}
			} catch (final ParseException e) {
				VoosOnlineUtils.log(e);
			}
			return horarioDeDesembarqueUTC;
		}

	}
}
