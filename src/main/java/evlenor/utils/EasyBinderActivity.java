/*
 * Activity base that binds the services registered with addServiceToBind while the activity is
 * started and forwards binding events to three hooks that do nothing by default. Subclasses call
 * addServiceToBind, usually in onCreate, override onServiceConnected to take the binder, and
 * override onServiceDisconnected or onUnbindService to drop it. Binding starts after super.onStart
 * and ends before super.onStop, with the activity itself as the Context.
 */
package evlenor.utils;

import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;

// =================================================================================================
public class EasyBinderActivity extends ActionBarActivity
{
    private EasyBinder mEasyBinder;

    // =============================================================================================
    public EasyBinderActivity()
    {
        mEasyBinder = new EasyBinder();
    }

    // =============================================================================================
    @Override
    protected void onCreate(Bundle pSavedInstanceState)
    {
        super.onCreate(pSavedInstanceState);
        // The listener is attached here; events can only arrive after onStart binds, and onStart
        // comes after onCreate.
        mEasyBinder.setListener(mEasyBinderListener);
    }

    // =============================================================================================
    @Override
    protected void onStart()
    {
        super.onStart();
        // Binds every class registered so far, so registrations must happen before this point to
        // take effect in this start.
        mEasyBinder.onStart(this);
    }

    // =============================================================================================
    @Override
    protected void onStop()
    {
        // Unbinding before super.onStop means subclasses get onUnbindService before the base
        // activity's stop handling runs.
        mEasyBinder.onStop(this);
        super.onStop();
    }

    // =============================================================================================
    protected void onServiceConnected(Class<?> pClass, IBinder pBinder)
    {

    }

    // =============================================================================================
    protected void onServiceDisconnected(Class<?> pClass)
    {

    }

    // =============================================================================================
    protected void onUnbindService(Class<?> pClass)
    {

    }

    // =============================================================================================
    protected void addServiceToBind(Class<?> pClass)
    {
        // Classes added after onStart are bound only at the next onStart.
        mEasyBinder.addServiceToBind(pClass);
    }

    // =============================================================================================
    private EasyBinder.Listener mEasyBinderListener = new EasyBinder.Listener()
    {
        // ---------------------------------------------------------------------------------------------
        @Override
        public void onServiceConnected(Class<?> pClass, IBinder pBinder)
        {
            EasyBinderActivity.this.onServiceConnected(pClass, pBinder);
        }

        // ---------------------------------------------------------------------------------------------
        @Override
        public void onServiceDisconnected(Class<?> pClass)
        {
            EasyBinderActivity.this.onServiceDisconnected(pClass);
        }

        // ---------------------------------------------------------------------------------------------
        @Override
        public void onUnbindService(Class<?> pClass)
        {
            EasyBinderActivity.this.onUnbindService(pClass);
        }
    };
}
