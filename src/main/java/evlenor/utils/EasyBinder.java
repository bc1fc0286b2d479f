/*
 * Keeps a set of service classes and, between onStart and onStop, one ServiceConnection per class
 * bound with BIND_AUTO_CREATE. Each connection remembers its class, so connect, disconnect and
 * unbind events reach the single Listener tagged with the service class instead of a
 * ComponentName. Callers register classes with addServiceToBind, then call onStart and onStop in
 * strict alternation with the same Context. Classes added after onStart are bound only at the next
 * onStart.
 */
package evlenor.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

// =================================================================================================
public class EasyBinder
{
    public interface Listener
    {
        void onServiceConnected(Class<?> pClass, IBinder pBinder);
        void onServiceDisconnected(Class<?> pClass);
        /**
         * Called just before a service is unbound in onStop, because Android does not call
         * onServiceDisconnected for a deliberate unbind.
         */
        void onUnbindService(Class<?> pClass);
    }

    // =============================================================================================
    private Set<Class<?>> mServiceClassSet;

    /**
     * Holds connections only between onStart and onStop; onStop empties it.
     */
    private Collection<MultiServiceConnection> mConnectionList;

    /**
     * May be null, in which case every event is dropped.
     */
    private Listener mListener;

    // =============================================================================================
    public EasyBinder()
    {
        mServiceClassSet = new HashSet<>();
        mConnectionList = new ArrayList<>();
        mListener = null;
    }

    // =============================================================================================
    public void setListener(Listener pListener)
    {
        mListener = pListener;
    }

    // =============================================================================================
    public void addServiceToBind(Class<?> pClass)
    {
        mServiceClassSet.add(pClass);
    }

    // =============================================================================================
    protected void onStart(Context pContext)
    {
        Iterator<Class<?>> lClassIt = mServiceClassSet.iterator();
        while (lClassIt.hasNext())
        {
            Class<?> lClass = lClassIt.next();

            MultiServiceConnection lConnection = new MultiServiceConnection(lClass);
            mConnectionList.add(lConnection);

            Intent lIntent = new Intent(pContext, lClass);
            // Each call adds new connections, so a second onStart without an onStop in between
            // would bind every class again and keep both connections.
            pContext.bindService(lIntent, lConnection, Context.BIND_AUTO_CREATE);
        }
    }

    // =============================================================================================
    protected void onStop(Context pContext)
    {
        while (!mConnectionList.isEmpty())
        {
            // Takes the first remaining connection and removes it, so the loop ends with the
            // collection empty, ready for the next onStart.
            MultiServiceConnection lConnection = mConnectionList.iterator().next();
            mConnectionList.remove(lConnection);
            if (mListener != null)
            {
                // The listener hears of the unbind before unbindService runs.
                mListener.onUnbindService(lConnection.mClass);
            }
            pContext.unbindService(lConnection);
        }
    }

    // #############################################################################################
    private class MultiServiceConnection implements ServiceConnection
    {
        final Class<?> mClass;

        // -----------------------------------------------------------------------------------------
        MultiServiceConnection(Class<?> pClass)
        {
            mClass = pClass;
        }

        // -----------------------------------------------------------------------------------------
        @Override
        public void onServiceConnected(ComponentName pName, IBinder pBinder)
        {
            // Reports the binder tagged with the class this connection was created for.
            if (mListener != null)
            {
                mListener.onServiceConnected(mClass, pBinder);
            }
        }

        // -----------------------------------------------------------------------------------------
        @Override
        public void onServiceDisconnected(ComponentName pName)
        {
            // Reached only when the connection to the service is lost, not when onStop unbinds it.
            if (mListener != null)
            {
                mListener.onServiceDisconnected(mClass);
            }
        }
    }
}
