/*
 * Runnable that clears and destroys SmartSpeed's banner and nulls the field, so a repeat run skips
 * the teardown; it then calls relayout on speedView when that view exists.
 */
package kr.teltevex.speed;

class BannerDestroyTask implements Runnable {
    final SmartSpeed speed;

    @Override
    public void run() {
        try {
            if (speed.adView != null) {
                speed.adView.removeAllViews();
                speed.adView.destroy();

                speed.adView = null;
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        if (speed.speedView != null) {
            speed.speedView.relayout();
        }
    }

    BannerDestroyTask(SmartSpeed smartSpeed) {
        this.speed = smartSpeed;
    }
}
