/*
 * Fills soundIds slots 0–6 with fixed raw clips and slot 7 with the beep at soundResIds[index].
 * SoundPool.load returns an ID before decoding finishes, so a play that comes too early may be
 * silent. An exception stops the remaining loads and leaves those slots at their earlier value,
 * such as -1. An index outside 0–3 affects only slot 7.
 */
package kr.teltevex.speed;

class SoundLoadTask implements Runnable {
    final SoundPlayer player;
    final int index;

    @Override
    public void run() {
        try {
            player.soundIds[0] = player.soundPool.load(player.context, R.raw.tick3, 1);
            player.soundIds[1] = player.soundPool.load(player.context, R.raw.tick4, 1);
            player.soundIds[2] = player.soundPool.load(player.context, R.raw.chak, 1);
            player.soundIds[3] = player.soundPool.load(player.context, R.raw.capture, 1);
            player.soundIds[4] = player.soundPool.load(player.context, R.raw.focus_ok, 1);
            player.soundIds[5] = player.soundPool.load(player.context, R.raw.focus_ng, 1);
            player.soundIds[6] = player.soundPool.load(player.context, R.raw.reset, 1);
            player.soundIds[7] = player.soundPool.load(player.context, player.soundResIds[index], 1);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    SoundLoadTask(SoundPlayer soundPlayer, int index) {
        this.player = soundPlayer;
        this.index = index;
    }
}
