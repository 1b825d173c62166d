/*
 * Shows the welcome tutorial page. Two cloud layers drift leftward in endless loops, the title and
 * message get Ubuntu fonts, and all texts are filled from the message table when the view is
 * created and again on every resume.
 */
package br.gov.cyraren.android.voos.visao;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import br.gov.cyraren.R;
import br.gov.cyraren.android.voos.util.VoosOnlineTypeface;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;

import java.util.Hashtable;

public class TutorialBemVindoFragment extends Fragment {
	
	/**
	 * Map returned by VoosOnlineUtils.setTextosRecursivamente and passed back into each later
	 * call.
	 */
	private Hashtable<View, String> mapa;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        View rootView = inflater.inflate(R.layout.fragment_tutorial_bem_vindo, container, false);
        
        // The left clouds move from their place to one own width further left, and the right
        // clouds start one width to the right and return to their place, so both drift leftward;
        // the vertical offset stays at 0.
        TranslateAnimation animacaoEsquerda = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.ABSOLUTE,
			0.0f, Animation.ABSOLUTE, 0.0f);
        configurarAnimacao(animacaoEsquerda);
        View nuvensEsquerda = rootView.findViewById(R.id.nuvens_esquerda);
        // setAnimation starts the animation when the view is first drawn, not immediately.
        nuvensEsquerda.setAnimation(animacaoEsquerda);
        
        TranslateAnimation animacaoDireita = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE,
			0.0f, Animation.ABSOLUTE, 0.0f);
        configurarAnimacao(animacaoDireita);
        View nuvensDireita = rootView.findViewById(R.id.nuvens_direita);
        nuvensDireita.setAnimation(animacaoDireita);
        
        
        VoosOnlineUtils.setTypefaceById(rootView, VoosOnlineTypeface.UBUNTU_BOLD.getTypeface(getActivity().getAssets()), R.id.titulo_secao);
        VoosOnlineUtils.setTypefaceById(rootView, VoosOnlineTypeface.UBUNTU.getTypeface(getActivity().getAssets()), R.id.mensagem_secao);
        
        
        mapa = VoosOnlineUtils.setTextosRecursivamente(rootView, mapa, VoosOnlineUtils.getMensagens());
        
        return rootView;        
    }

    @Override
    public void onResume() {
    	super.onResume();
    	// Re-applies texts on every resume so the page shows the current messages.
    	mapa = VoosOnlineUtils.setTextosRecursivamente(getView(), mapa, VoosOnlineUtils.getMensagens());
    }
    
	/**
	 * Both cloud layers use these settings, so they loop in step at the same steady speed.
	 */
	private void configurarAnimacao(TranslateAnimation animation) {
		// INFINITE repeats the animation forever; RESTART jumps back to the start, and
		// the linear interpolator keeps the 5 s drift at a steady speed.
		animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        animation.setDuration(5000);
        animation.setInterpolator(new LinearInterpolator());		
	}

}
