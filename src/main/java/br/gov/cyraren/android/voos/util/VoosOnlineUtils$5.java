package br.gov.cyraren.android.voos.util;

import android.os.SystemClock;

// Executa r em outra Thread após aguardar delayGeral
class  VoosOnlineUtils$5 implements Runnable {
    final private Runnable r;
    final private long delayGeral;

    VoosOnlineUtils$5 (Runnable r, long delayGeral) {
        this.r = r;
        this.delayGeral = delayGeral;
    }

    @Override
    public void run() {
        // The wait happens inside the task handed to executar, so this run() returns without
        // sleeping.
        VoosOnlineUtils.executar(new Runnable() {
            public void run() {
                // SystemClock.sleep ignores interrupts, so r always waits the full delayGeral
                // before running.
                SystemClock.sleep(delayGeral);
                r.run();
            }            
        });             
    }
}
