package evlenor.tisseo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import evlenor.depboard.AppHost;
import evlenor.depboard.R;
import evlenor.depboard.VDepBoardActivity;

@RunWith(RobolectricTestRunner.class)
public class MessagesFragmentTest
{
    private static final ProxySelector sDefaultProxySelector = ProxySelector.getDefault();

    @After
    public void restoreNetwork()
    {
        ProxySelector.setDefault(sDefaultProxySelector);
    }

    @Test
    public void networkInfoListsTheMessagesOpensOneRetriesAfterAFailureAndRefreshes() throws Exception
    {
        // The Tisséo host unreachable: connections to it go through a SOCKS proxy nobody runs
        ProxySelector.setDefault(new ProxySelector()
        {
            @Override
            public List<Proxy> select(URI pUri)
            {
                return "api.tisseo.fr".equals(pUri.getHost())
                        ? Collections.singletonList(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1)))
                        : sDefaultProxySelector.select(pUri);
            }

            @Override
            public void connectFailed(URI pUri, SocketAddress pAddress, IOException pException) {}
        });
        AppHost.createServices();
        VDepBoardActivity lActivity = Robolectric.buildActivity(VDepBoardActivity.class).setup().get();
        AppHost.settle(2000);
        ListView lDrawer = (ListView)lActivity.findViewById(R.id.left_drawer);
        View lItem = lDrawer.getAdapter().getView(4, null, lDrawer);
        assertEquals(lActivity.getString(R.string.network_info), ((TextView)lItem.findViewById(R.id.textView)).getText().toString());
        lDrawer.performItemClick(lItem, 4, 4);
        AppHost.settle(500);

        TextView lRetry = (TextView)lActivity.findViewById(R.id.variousTextView);
        ListView lList = (ListView)lActivity.findViewById(R.id.messagesListView);
        assertEquals(View.VISIBLE, lRetry.getVisibility());
        assertEquals(lActivity.getString(R.string.network_info_loading_failed_click_to_refresh), lRetry.getText().toString());
        assertEquals(0, lList.getAdapter().getCount());

        // Back on the network, a tap on the line loads the messages: traffic ones, important first
        ProxySelector.setDefault(sDefaultProxySelector);
        lRetry.performClick();
        AppHost.settle(2000);
        assertEquals(View.GONE, lRetry.getVisibility());
        assertTitles(lList, "Métro A : fermeture anticipée", "Tram T1 : travaux à Prairie",
                "Horaires d'été sur tout le réseau", "Fête de la musique : service prolongé",
                "Lignes L2 et 14 : arrêt Place du Marché déplacé");

        // A message opens its dialog
        lList.getChildAt(4).performClick();
        Dialog lDialog = ShadowDialog.getLatestDialog();
        assertEquals("Lignes L2 et 14 : arrêt Place du Marché déplacé", shadowOf(lDialog).getTitle().toString());
        assertEquals("L'arrêt Place du Marché est déplacé de 50 m pendant le marché du dimanche.",
                ((TextView)lDialog.findViewById(R.id.textViewContent)).getText().toString().trim());
        assertEquals(View.VISIBLE, lDialog.findViewById(R.id.textViewLineInfo).getVisibility());
        lDialog.findViewById(R.id.buttonOk).performClick();

        // Refresh from the menu loads them again
        shadowOf(lActivity).clickMenuItem(R.id.menu_item_refresh);
        assertEquals(View.VISIBLE, lActivity.findViewById(R.id.fineProgressBar).getVisibility());
        AppHost.settle(2000);
        assertEquals(View.INVISIBLE, lActivity.findViewById(R.id.fineProgressBar).getVisibility());
        assertEquals(5, lList.getAdapter().getCount());
    }

    private static void assertTitles(ListView pList, String... pTitles)
    {
        assertEquals(pTitles.length, pList.getAdapter().getCount());
        for(int i = 0; i < pTitles.length; i++)
        {
            assertEquals(pTitles[i], ((MessagesParser.Message)pList.getAdapter().getItem(i)).title);
        }
    }
}
