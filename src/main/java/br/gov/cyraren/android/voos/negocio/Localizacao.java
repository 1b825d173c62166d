package br.gov.cyraren.android.voos.negocio;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import br.gov.cyraren.android.voos.modelo.Aeroporto;
import br.gov.cyraren.android.voos.persistencia.PersistenceFacade;
import br.gov.cyraren.android.voos.persistencia.PersistenceManager;
import br.gov.cyraren.android.voos.rest.RestException;
import br.gov.cyraren.android.voos.rest.VoosOnlineRestFacade;
import br.gov.cyraren.android.voos.rest.dominio.RespostaDetalhesDoAeroporto;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;

import java.util.Locale;

/**
 * O aeroporto atual do usuário. A escolha fica gravada nas preferências (pela sigla) e vale entre
 * execuções; enquanto não houver escolha, vale o aeroporto mais próximo da última localização
 * conhecida do telefone, se houver uma.
 */
public final class Localizacao {

	/**
	 * Preference key that holds the chosen airport's sigla, in the same "CyrarenPreferences" file
	 * that holds the language.
	 */
	private static final String AEROPORTO_ATUAL = "AEROPORTO_ATUAL";

	private Localizacao() {
	}

	/**
	 * @param atualizar se verdadeiro, atualiza a situação, a temperatura e o clima do aeroporto pelo
	 *            servidor e os grava.
	 * @return o aeroporto atual, ou null se não houver.
	 */
	public static Aeroporto getAeroportoAtual(boolean atualizar) {
		Aeroporto aeroporto = null;
		try {
			// Passing null always returns the application context stored by inicializarSistema, so
			// that method must have run first.
			final Context context = VoosOnlineUtils.getContextSafely(null);
			final String sigla = getPreferencias(context).getString(AEROPORTO_ATUAL, null);
			if (sigla != null)
				aeroporto = NegocioFacade.recuperarAeroportoPorSigla(sigla);
			else
				aeroporto = recuperarAeroportoMaisProximo(context);

			if (aeroporto != null && atualizar) {
				final RespostaDetalhesDoAeroporto detalhes = VoosOnlineRestFacade.consultarDetalhesDoAeroporto(aeroporto.getSigla());
				// Same test as NegocioFacade.verificarStatus: trimmed and case-insensitive "ok".
				if (detalhes.getStatus() != null && detalhes.getStatus().trim().toLowerCase(Locale.US).equals("ok")) {
					aeroporto.setSituacao(detalhes.getSituacao());
					aeroporto.setTemperatura(detalhes.getTemperatura());
					aeroporto.setClima(detalhes.getCondicoesMeteorologicas());
					PersistenceFacade.getAeroportoDao().update(aeroporto);
				} else {
					// A refused refresh keeps the stored values and still returns the airport.
					VoosOnlineUtils.log("Detalhes do aeroporto " + aeroporto.getSigla() + ": " + detalhes.getMensagem());
				}
			}
		} catch (PersistenceManager.PersistenciaException e) {
			VoosOnlineUtils.log(e);
		} catch (RestException e) {
			VoosOnlineUtils.log(e);
		}
		return aeroporto;
	}

	/**
	 * The aeroporto must not be null. commit writes synchronously, so a following
	 * getAeroportoAtual already sees the choice.
	 */
	public static void setAeroportoAtual(Aeroporto aeroporto) {
		getPreferencias(VoosOnlineUtils.getContextSafely(null)).edit()
			.putString(AEROPORTO_ATUAL, aeroporto.getSigla())
			.commit();
	}

	/**
	 * Sem permissão de localização ou sem localização conhecida, não há aeroporto mais próximo.
	 */
	private static Aeroporto recuperarAeroportoMaisProximo(Context context) throws PersistenceManager.PersistenciaException {
		Location local = null;
		try {
			final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Only the network provider's cached fix is used; no new location is requested.
			local = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			VoosOnlineUtils.log(e);
		}
		return local == null ? null :
			PersistenceFacade.getAeroportoDao().recuperarMaisProximoPorLatitudeLongitude(local.getLatitude(), local.getLongitude());
	}

	private static SharedPreferences getPreferencias(Context context) {
		return context.getSharedPreferences("CyrarenPreferences", Context.MODE_PRIVATE);
	}
}
