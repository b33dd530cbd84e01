/*
 * Stops the last recorded stream, if there is one, then releases SoundPlayer's pool; any exception
 * is only logged.
 */
package kr.teltevex.speed;

class SoundReleaseTask implements Runnable {
    final SoundPlayer player;

    SoundReleaseTask(SoundPlayer soundPlayer) {
        this.player = soundPlayer;
    }

    @Override
    public void run() {
        try {
            if(player.soundPool != null) {
                if (player.lastStreamId != 0)
                    player.soundPool.stop(player.lastStreamId);
                player.soundPool.release();
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }
}
