/*
 * Runnable whose run method does nothing.
 */
package kr.teltevex.speed;

class EmptyRunnable implements Runnable {				
	@Override
    public void run() {} 
}
