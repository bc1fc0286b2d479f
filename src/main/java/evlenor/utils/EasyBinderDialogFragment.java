/*
 * DialogFragment base that binds the services registered with addServiceToBind while the fragment
 * is started and forwards binding events to three hooks that do nothing by default. Binding goes
 * through the host activity from getActivity(), so onStart and onStop must see the same attached
 * activity for the unbind to match the bind. Subclasses register classes before onStart, usually
 * in onCreate, and override the hooks to take and drop binders.
 */
package evlenor.utils;

import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;

// =================================================================================================
public class EasyBinderDialogFragment extends DialogFragment
{
    private EasyBinder mEasyBinder;

    // =============================================================================================
    public EasyBinderDialogFragment()
    {
        mEasyBinder = new EasyBinder();
    }

    // =============================================================================================
    @Override
    public void onCreate(Bundle pSavedInstanceState)
    {
        super.onCreate(pSavedInstanceState);
        // The listener is attached in onCreate, which runs before onStart starts any binding.
        mEasyBinder.setListener(mEasyBinderListener);
    }

    // =============================================================================================
    @Override
    public void onStart()
    {
        super.onStart();
        // Binds with the host activity as Context; classes registered so far are bound.
        mEasyBinder.onStart(getActivity());
    }

    // =============================================================================================
    @Override
    public void onStop()
    {
        // Unbinds through the same host activity before super.onStop, so onUnbindService arrives
        // while the dialog is still attached.
        mEasyBinder.onStop(getActivity());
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
            EasyBinderDialogFragment.this.onServiceConnected(pClass, pBinder);
        }

        // ---------------------------------------------------------------------------------------------
        @Override
        public void onServiceDisconnected(Class<?> pClass)
        {
            EasyBinderDialogFragment.this.onServiceDisconnected(pClass);
        }

        // ---------------------------------------------------------------------------------------------
        @Override
        public void onUnbindService(Class<?> pClass)
        {
            EasyBinderDialogFragment.this.onUnbindService(pClass);
        }
    };
}
