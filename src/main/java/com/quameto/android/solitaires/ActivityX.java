/*
 * Base activity with UI-thread helpers. onPause and onResume track whether the activity is
 * resumed, and onResume runs and then empties the queue of Suspendable tasks. HandlerX keeps at
 * most one pending copy of a posted Runnable. AutoRepeatTouchListener clicks a view repeatedly
 * while it is held, at a rising rate. TransactionHelper marks a transaction as open or closed and
 * posts a watchdog on this activity's HandlerX that reports overruns as non-fatal errors.
 * ViewModelX ties a root view and an activity together and caches child views looked up by id.
 */
package com.quameto.android.solitaires;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;

import java.util.ArrayDeque;

public class ActivityX extends SolitaireStubActivity
{
    /**
     * Set false in onPause and true in onResume, after the superclass call in each case.
     */
    private boolean isResumed = false;
    private final HandlerX handler = new HandlerX();
    /**
     * Drained in insertion order by onResume, then emptied.
     */
    private final ArrayDeque<Suspendable> suspendedRunnables = new ArrayDeque<>();

    public HandlerX getHandler ()
    {
        return handler;
    }

    @Override
    protected void onPause ()
    {
        DeviceInfoUtils.assertUIThread();
        super.onPause();
        isResumed = false;
    }

    @Override
    public void onResume ()
    {
        DeviceInfoUtils.assertUIThread();
        super.onResume();
        isResumed = true;
        // выполняем отложенные на время паузы действия
        for( Suspendable suspendable : suspendedRunnables )
        {
            suspendable.run();
        }
        // The queue is cleared after the loop rather than during it, because changing an
        // ArrayDeque while a for-each walks it throws ConcurrentModificationException.
        suspendedRunnables.clear();
    }

    /**
     * Resolves a color resource id through the application context with a null theme, so no
     * activity theme is applied.
     */
    public static int getColorCompat (int color)
    {
        return ResourcesCompat.getColor (CardGameApplication.getAppContext().getResources(), color, null);
    }

    public static class HandlerX extends Handler
    {
        /**
         * removeCallbacks matches this same Runnable object, so only one instance is ever pending,
         * and reposting moves it to the back of the queue.
         */
        public void postUnique (Runnable r)
        {
            removeCallbacks (r);
            post (r);
        }

        public void postDelayedUnique (Runnable r, long delay)
        {
            removeCallbacks (r);
            postDelayed (r, delay);
        }
    }

    abstract class Suspendable implements Runnable
    {
    }

    public static class AutoRepeatTouchListener implements View.OnTouchListener
    {
        /**
         * When true, each repeat cycle shortens the delay; when false, the delay stays fixed.
         */
        boolean accelerated = true;
        int delay;

        /// Сколько раз выполнять onClick за один цикл; растёт, когда задержка дошла до нуля
        int scale;

        /// При ускорении каждый цикл задержка уменьшается до 90%
        private final Runnable autoRepeatRunnable = () ->
        {
            // Integer math always shrinks the delay and reaches zero: 200 becomes 180, 162, 145,
            // 130 and so on, and at the end 9 becomes 8 and 1 becomes 0, after which it stays 0.
            if( accelerated )
            {
                delay = delay * 9 / 10;
            }

            doClickAndCycle (delay);
        };
        private View touchedView;

        @Override
        @SuppressLint ("ClickableViewAccessibility")
        public boolean onTouch (View v, MotionEvent motionEvent)
        {
            // Uses getAction rather than getActionMasked, so secondary-pointer actions fall
            // through to default.
            switch( motionEvent.getAction() )
            {
                case MotionEvent.ACTION_DOWN:
                    // Начинаем с длинной задержки,
                    // чтобы короткий "пинок" не вызвал серии кликов
                    if( v.isEnabled() )
                    {
                        touchedView = v;
                        touchedView.setPressed (true);
                        delay = 200;
                        scale = 1;
                        // One click happens immediately and the first repeat follows after 300 ms.
                        // The runnable then cuts the 200 field to 180 before using it, so clicks
                        // land at 0, 300, 480, 642 ms and so on.
                        doClickAndCycle (300);

                        // отключаем звуки кликов при автоповторах
                        v.setSoundEffectsEnabled (false);
                        // Consuming ACTION_DOWN is what routes the later UP or CANCEL of this
                        // gesture back here.
                        return true;
                    }
                    return false;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    cancelAutoRepeat ();
                    return true;

                default:
                    break;
            }
            return false;
        }

        /**
         * The null check makes repeated calls harmless. It restores the pressed state and the
         * click sound before dropping the view.
         */
        void cancelAutoRepeat ()
        {
            if( touchedView != null )
            {
                touchedView.removeCallbacks (autoRepeatRunnable);
                touchedView.setPressed (false);
                touchedView.setSoundEffectsEnabled (true);
                touchedView = null;
            }
        }

        private void doClickAndCycle (int delay)
        {
            // Performs scale clicks per cycle and stops as soon as a click leaves the view
            // disabled.
            for( int i = 0; i < scale; ++i )
            {
                if( !touchedView.isEnabled() )
                {
                    cancelAutoRepeat ();
                    return;
                }

                touchedView.performClick();
            }
            // The parameter shadows the delay field. Once the delay reaches 0, each cycle adds one
            // more click, giving 1, 2, 3 and so on.
            if( delay == 0 )
                ++scale;
            touchedView.postDelayed (autoRepeatRunnable, delay);
        }
    }

    /// <summary>
    /// Проверяет открыта ли транзакция и, если открыта, начала ли она выполнятся.
    /// Нужно чтобы обнаруживать и отражать зависания в транзакциях
    /// </summary>
    public class TransactionHelper
    {
        /**
         * Non-null exactly while a transaction is open; it holds the stack trace of the start()
         * call that opened it.
         */
        Throwable cause;
        /**
         * Example with timeout 5000 started at t=0: if the handler fires at 4990, the remaining 10
         * ms is reported and the watchdog is reposted. At 5000 or later an exception carrying the
         * start trace is reported.
         */
        final Runnable watchdogRunnable = () ->
        {
            try
            {
                if( !inProgress() )
                    throw new IllegalStateException ("Transaction watchdog false alarm");

                long now = System.currentTimeMillis ();

                // Проверяем, действительно ли истёк timeout
                long whenTimeout = this.timeout - (now - this.timeStarted);
                if( whenTimeout <= 0 )
                {
                    Throwable _cause = this.cause;
                    // Clearing cause closes the transaction, so a later end() reports that none
                    // was started and a new start() is allowed.
                    this.cause = null;

                    throw new Exception ("Transaction timeout, see cause for details", _cause);
                }
                else
                {
                    // Reposts a full timeout, not the remaining whenTimeout.
                    ActivityX.this.handler.postDelayedUnique (this.watchdogRunnable, this.timeout);
                    AdWhirlUtil.NonFatalError.collectReport ("Transaction timeout triggered " + whenTimeout + "ms earlier; repeating");
                }
            } catch( Throwable e )
            {
                // Every error, including the timeout itself, is reported rather than rethrown, so
                // the handler's thread keeps running.
                AdWhirlUtil.NonFatalError.collectReport (e);
            }
        };
        private long timeStarted;
        /**
         * 0 disables the watchdog; start() and end() then skip posting and removing it.
         */
        private long timeout = 0;

        TransactionHelper (long timeout)
        {
            this.timeout = timeout;
        }

        /**
         * A second start() while open is reported with the earlier start trace as its cause, and
         * the open transaction is left untouched.
         */
        void start ()
        {
            try
            {
                if( inProgress() )
                    throw new IllegalStateException ("Transaction is already started", cause);

                // Creating the Throwable here records the caller's stack so timeout reports can
                // point to where the transaction began.
                cause = new Throwable ("Transaction initiated here");

                if( timeout != 0 )
                {
                    timeStarted = System.currentTimeMillis ();
                    // запускаем watchdog
                    ActivityX.this.handler.postDelayedUnique (watchdogRunnable, timeout);
                }
            } catch( Throwable e )
            {
                AdWhirlUtil.NonFatalError.collectReport (e);
            }
        }

        void end ()
        {
            try
            {
                if( !inProgress() )
                    throw new IllegalStateException ("Transaction has not been started");

                // The same timeout != 0 condition as in start(), so the watchdog is removed only
                // when it could have been posted.
                if( timeout != 0 )
                {
                    ActivityX.this.handler.removeCallbacks (watchdogRunnable);
                }

                cause = null;
            } catch( Throwable e )
            {
                AdWhirlUtil.NonFatalError.collectReport (e);
            }
        }

        boolean inProgress ()
        {
            return cause != null;
        }
    }

    /**
     * Holds one root view and one attached activity. onClick does nothing unless a subclass
     * overrides it.
     */
    public static class ViewModelX<V extends View> implements View.OnClickListener
    {
        private V rootView;

        private Activity attachedActivity;

        public V getRootView ()
        {
            return rootView;
        }

        public void setRootView (V rootView)
        {
            // Setting is expected only when clearing (null) or when no root is set yet. Replacing
            // one non-null root with another is reported but still applied.
            AdWhirlUtil.NonFatalError.checkAndReportIfNot (rootView == null || this.rootView == null);
            this.rootView = rootView;
        }

        public void attachActivity (Activity activity)
        {
            // A null activity is reported but still stored.
            AdWhirlUtil.NonFatalError.checkAndReportIf (activity == null);
            this.attachedActivity = activity;
        }

        public void detachActivity (Activity activity)
        {
            // Clears only when the same instance is passed, so a stale activity's detach cannot
            // remove a newer one.
            if( attachedActivity == activity )
                attachedActivity = null;
        }

        Activity getAttachedActivity ()
        {
            return attachedActivity;
        }

        public void finishActivityWithResult (int resultCode)
        {
            // With no activity attached, the NullPointerException is caught and reported.
            try
            {
                attachedActivity.setResult (resultCode);

                attachedActivity.finish ();
            } catch( Throwable e )
            {
                AdWhirlUtil.NonFatalError.collectReport (e);
            }
        }

        // По умолчанию клики не обрабатываются
        @Override
        public void onClick (View v)
        {
        }

        /**
         * Lazily caches a child view found by id.
         */
        public static class ViewById<T extends View>
        {
            private final int id;
            protected T object;

            public ViewById (int id)
            {
                this.id = id;
            }

            public T get ()
            {
                return object;
            }

            public T get (View parent)
            {
                // The first successful lookup is cached and returned afterwards, even for a
                // different parent. A null result is not cached, so the next call searches again.
                if( object == null )
                {
                    object = parent.findViewById (id);
                }
                return object;
            }

            public void removeSelf (ViewGroup parent)
            {
                // Looks the view up again rather than using the cache, then clears the cache so
                // the next get(parent) searches anew.
                parent.removeView (parent.findViewById (id));
                object = null;
            }
        }
    }
}
