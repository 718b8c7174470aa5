/*
 * Turns a touch stream into a swipe string of u, d, l and r letters, and counts quick repeated
 * taps. onTouchEvent appends a letter whenever movement from the current start point passes
 * swipeThreshold in a new direction. On ACTION_UP it posts the string to the listener through the
 * handler. Counted taps are reported later by multiTapRunnable, while scheduleAction delays a
 * single-tap action so a further tap can withdraw it. setup must run before any event, because the
 * handler and listener come from it.
 */
package app.display;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.lang.ref.WeakReference;

public class GestureDetector2 {
	public interface GestureListener {
		void onGesture2(String actionKey);
		void onMultiTap2(int count);
		
		boolean isEnabled();
	}
	
	private StringBuffer gestureBuffer = new StringBuffer();
	private float startX;
	private float startY;
	private char lastDirection = '0';
	/**
	 * Held weakly, so the listener may be gone; the callbacks check for that before firing.
	 */
	private WeakReference<GestureListener> listenerRef;
	private Handler handler;
	private Runnable pendingRunnable;
	private float swipeThreshold;
	private float touchSlop;
	private boolean runImmediately = false;
	private int multiTapTimeout;
	private int tapCount;
	private long lastTapTime;
	private boolean cancelled;
	/**
	 * Bit mask of directions that cancel the gesture: d is 1, u is 2, l is 4 and r is 8. It is
	 * cleared on each ACTION_DOWN.
	 */
	private int blockedDirections;
	/**
	 * True from posting a gesture callback until it runs; while it is set, scheduleAction queues
	 * nothing.
	 */
	private boolean dispatching;
	
	/**
	 * Reports the tap count once multiTapTimeout passes with no further tap, then resets the
	 * count. If the listener is disabled, the count is kept.
	 */
	private Runnable multiTapRunnable = new Runnable() {
		@Override
		public void run() {
			if (listenerRef != null && listenerRef.get() != null) {
				if (listenerRef.get().isEnabled()) {
					listenerRef.get().onMultiTap2(tapCount);
					Log.d("Gesture", "onMultiTap()");
				}
				tapCount = 0;
			}
		}
	};

	private boolean isDirectionBlocked(char direction) {
		return direction == 'd' && (blockedDirections & 0x1) == 0x1 ||
				direction == 'u' && (blockedDirections & 0x2) == 0x2 ||
				direction == 'l' && (blockedDirections & 0x4) == 0x4 ||
				direction == 'r' && (blockedDirections & 0x8) == 0x8;
	}
	
	private void cancelPendingTap() {
		cancelPendingDispatch();
	}
	
	public void cancelGesture2() {
		gestureBuffer.delete(0, gestureBuffer.length());
		cancelled = true;
		lastDirection = '0';
		handler.removeCallbacks(multiTapRunnable);
		tapCount = 0;
		Log.d("Gesture", "cancelGesture()");
	}

	public void blockDirection(char direction) {
		switch (direction) {
		case 'd': blockedDirections |= 0x1; Log.d("Gesture", "cancelGestureWith(d)"); break;
		case 'u': blockedDirections |= 0x2; Log.d("Gesture", "cancelGestureWith(u)"); break;
		case 'l': blockedDirections |= 0x4; Log.d("Gesture", "cancelGestureWith(l)"); break;
		case 'r': blockedDirections |= 0x8; Log.d("Gesture", "cancelGestureWith(r)"); break;
		}
		
		// If the blocked direction is already recorded in this gesture, the gesture is cancelled
		// at once. Later swipes in that direction are caught by isDirectionBlocked.
		for (int i=0; i < gestureBuffer.length(); i++) {
			if (gestureBuffer.charAt(i) == direction) {
				cancelGesture2();
				break;
			}
		}
	}

	public void cancelPendingDispatch() {
		if (pendingRunnable != null) {
			handler.removeCallbacks(pendingRunnable);
			pendingRunnable = null;
		}
	}
	
	public String getGesture() {
		if (cancelled)
			return "";
		else
			return gestureBuffer.toString();
	}

	public void setup(Context context, Handler handler, float swipeThreshold, int multiTapTimeout, GestureListener callback) {
		this.handler = handler;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		this.swipeThreshold = swipeThreshold;
		this.multiTapTimeout = multiTapTimeout > 0 ? multiTapTimeout : ViewConfiguration.getDoubleTapTimeout();
		listenerRef = new WeakReference<GestureDetector2.GestureListener>(callback);
	}

	public boolean isGestureInProgress() {
		return lastDirection != '0';
	}
	
	public void onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			dispatching = false;
			blockedDirections = 0;
			gestureBuffer.delete(0, gestureBuffer.length());
			startX = event.getRawX();
			startY = event.getRawY();
			lastDirection = '0';
			cancelled = false;

			// A down within multiTapTimeout of the last up continues the tap series. It also
			// withdraws the queued multi-tap report and any single-tap action from scheduleAction.
			if (lastTapTime + multiTapTimeout > System.currentTimeMillis()) {
				tapCount++;
				handler.removeCallbacks(multiTapRunnable);
				cancelPendingTap();
			} else {
				tapCount = 1;
			}
			break;
		}
			
		case MotionEvent.ACTION_MOVE: {
			if (Math.abs(event.getRawX() - startX) > touchSlop || Math.abs(event.getRawY() - startY) > touchSlop)
				tapCount = 0;
			// falls through to the direction tracking below
		}
			
		case MotionEvent.ACTION_UP: {
			if (!cancelled) {
				float deltaX = Math.abs(event.getRawX() - startX);
				float deltaY = Math.abs(event.getRawY() - startY);
				int currentDirection;

				// 스와이프인지 판단
				if (deltaX > swipeThreshold && deltaY > swipeThreshold) {
					currentDirection = deltaX > deltaY ?
							(event.getRawX() > startX ? 'r' : 'l') :
							(event.getRawY() > startY ? 'd' : 'u');
				} else if (deltaX > swipeThreshold) {
					currentDirection = event.getRawX() > startX ? 'r' : 'l';
				} else if (deltaY > swipeThreshold) {
					currentDirection = event.getRawY() > startY ? 'd' : 'u';
				} else {
					currentDirection = 'x';
				}

				// 제스쳐 버퍼에 기록
				if (currentDirection != 'x' && !cancelled && isDirectionBlocked((char)currentDirection)) {
					cancelGesture2();
					
				} else if (currentDirection == 'x' || lastDirection == currentDirection) {
					// 누적 계산을 위해 시작점 보정
					switch (lastDirection) {
					// Moving the start point to the farthest point reached means a reversal is
					// measured from that extreme. For example, after r reaches x 300, moving left
					// below x 250 with threshold 50 adds l.
					case 'u':
						if (event.getRawY() < startY)
							startY = event.getRawY();
						break;
					case 'd':
						if (event.getRawY() > startY)
							startY = event.getRawY();
						break;
					case 'l':
						if (event.getRawX() < startX)
							startX = event.getRawX();
						break;
					case 'r':
						if (event.getRawX() > startX)
							startX = event.getRawX();
						break;
					}
					
				} else {
					// A new direction is recorded and measuring restarts from this point, so a
					// letter repeats only after a different one comes between.
					gestureBuffer.append((char) currentDirection);
					lastDirection = (char) currentDirection;
					startX = event.getRawX();
					startY = event.getRawY();
				}
			}

			// 콜백 호출 처리
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (!cancelled) {
					if (listenerRef != null && listenerRef.get() != null) {
						final String gesture = getGesture();

						if (!TextUtils.isEmpty(gesture)) {
							// The string is captured now, but the runnable checks cancelled again
							// when it runs, so a cancel in between suppresses the callback.
							Runnable r = new Runnable() {
								@Override
								public void run() {
									if (!cancelled && listenerRef != null && listenerRef.get() != null) {
										listenerRef.get().onGesture2(gesture);
										Log.d("Gesture", String.format("onGesture(%s)", gesture));
									}
									
									dispatching = false;
								}
							};
							
							if (runImmediately) {
								r.run();
							} else {
								dispatching = true;
								handler.post(r);
							}
						}
					}
				}
				
				lastDirection = '0';
			}

			if (event.getAction() == MotionEvent.ACTION_UP) {
				// Every up, swipe or not, sets lastTapTime. The report is queued only once two or
				// more taps are counted.
				lastTapTime = System.currentTimeMillis();
				if (tapCount > 1) {
					handler.removeCallbacks(multiTapRunnable);
					handler.postDelayed(multiTapRunnable, multiTapTimeout);
				}
			}
			
			break;
		}
			
		case MotionEvent.ACTION_CANCEL: {
			cancelGesture2();
			break;
		}}
	}

	public void scheduleAction(Runnable r) {
		cancelPendingDispatch();
		
		// Nothing is queued during a multi-tap series or while a gesture callback is pending. The
		// delay is 0 when the listener is disabled, and listenerRef must still hold a listener
		// here.
		if (tapCount < 2 && !dispatching) {
			pendingRunnable = r;
			handler.postDelayed(r, listenerRef.get().isEnabled() ? multiTapTimeout : 0);
		}
	}
}
