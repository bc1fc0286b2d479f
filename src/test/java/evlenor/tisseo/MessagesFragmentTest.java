/*
 * Tests the network-info screen that lists Tisséo messages, plus VDepBoardService's message
 * requests, with the network controlled through the JVM's default ProxySelector.
 * routeTisseoThrough sends connections for api.tisseo.fr to a SOCKS proxy on a chosen local port:
 * either one with nothing listening, to force a failure, or the in-process proxy from
 * answerTisseoWith, which serves a fixed XML body; other hosts keep the default routing. The
 * selector and server socket are static shared state, so restoreNetwork resets both after each
 * test.
 */
package evlenor.tisseo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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
import evlenor.depboard.VDepBoardService;

@RunWith(RobolectricTestRunner.class)
public class MessagesFragmentTest
{
    /**
     * Captured when the class loads, before any test replaces it, so it can be restored and serve
     * as the fallback for other hosts.
     */
    private static final ProxySelector sDefaultProxySelector = ProxySelector.getDefault();

    /**
     * Set while answerTisseoWith's proxy runs, and null otherwise.
     */
    private static ServerSocket sTisseo = null;

    @After
    public void restoreNetwork() throws IOException
    {
        ProxySelector.setDefault(sDefaultProxySelector);
        if(sTisseo != null)
        {
            // Closing the socket also ends the proxy thread's loop, since accept then throws and
            // isClosed becomes true.
            sTisseo.close();
            sTisseo = null;
        }
    }

    @Test
    public void networkInfoListsTheMessagesOpensOneRetriesAfterAFailureAndRefreshes() throws Exception
    {
        // The Tisséo host unreachable: connections to it go through a SOCKS proxy nobody runs
        routeTisseoThrough(1);
        VDepBoardActivity lActivity = openNetworkInfo();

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
        // The fine progress bar shows while the reload runs and becomes INVISIBLE, not GONE, once
        // it ends.
        assertEquals(View.VISIBLE, lActivity.findViewById(R.id.fineProgressBar).getVisibility());
        AppHost.settle(2000);
        assertEquals(View.INVISIBLE, lActivity.findViewById(R.id.fineProgressBar).getVisibility());
        assertEquals(5, lList.getAdapter().getCount());
    }

    @Test
    public void aMessageWithoutTitleIsListed() throws Exception
    {
        // The proxy answers every request with this body; the second message has no title element.
        answerTisseoWith("<messages expirationDate=\"2030-06-21 18:45\">"
                + "<message id=\"1\" type=\"trafic\" importanceLevel=\"normal\" scope=\"global\"><title>Ligne 14</title></message>"
                + "<message id=\"2\" type=\"trafic\" importanceLevel=\"normal\" scope=\"global\"><content>Sans titre</content></message>"
                + "</messages>");
        VDepBoardActivity lActivity = openNetworkInfo();
        AppHost.settle(1500);
        // Two messages give two rows; the untitled one has a null title and comes before Ligne 14.
        assertTitles((ListView)lActivity.findViewById(R.id.messagesListView), null, "Ligne 14");
    }

    @Test
    public void aMessagesListenerMayAskForThemAgainWhenTheyArrive() throws Exception
    {
        // The service is built directly, with no activity; the first listener calls
        // requestMessages again from inside its own callback, with true this time.
        final VDepBoardService lService = Robolectric.buildService(VDepBoardService.class).create().get();
        final List<Integer> lStates = new ArrayList<Integer>();
        final VDepBoardService.OnUpdateListener lAgain = pElement -> lStates.add(pElement.getState());
        lService.requestMessages(false, pElement -> lService.requestMessages(true, lAgain));
        AppHost.settle(3000);
        // Only the nested listener records, so a single LOADED entry shows that the request made
        // from inside a callback was answered exactly once.
        assertEquals(Collections.singletonList(VDepBoardService.LOADED), lStates);
    }

    /**
     * Drawer item 4 is the network-info entry, checked by its label before the click; the two
     * settles follow start-up and the opening of the screen.
     */
    private static VDepBoardActivity openNetworkInfo() throws Exception
    {
        AppHost.createServices();
        VDepBoardActivity lActivity = Robolectric.buildActivity(VDepBoardActivity.class).setup().get();
        AppHost.settle(2000);
        ListView lDrawer = (ListView)lActivity.findViewById(R.id.left_drawer);
        View lItem = lDrawer.getAdapter().getView(4, null, lDrawer);
        assertEquals(lActivity.getString(R.string.network_info), ((TextView)lItem.findViewById(R.id.textView)).getText().toString());
        lDrawer.performItemClick(lItem, 4, 4);
        AppHost.settle(500);
        return lActivity;
    }

    /** The app's connections to the Tisséo host go through the SOCKS proxy on pPort. */
    private static void routeTisseoThrough(int pPort)
    {
        // Only the host is compared, so any scheme or port for api.tisseo.fr goes to the proxy.
        ProxySelector.setDefault(new ProxySelector()
        {
            @Override
            public List<Proxy> select(URI pUri)
            {
                return "api.tisseo.fr".equals(pUri.getHost())
                        ? Collections.singletonList(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", pPort)))
                        : sDefaultProxySelector.select(pUri);
            }

            @Override
            public void connectFailed(URI pUri, SocketAddress pAddress, IOException pException) {}
        });
    }

    /** A SOCKS 5 proxy for the Tisséo host that answers every HTTP request with pXml. */
    private static void answerTisseoWith(String pXml) throws IOException
    {
        // Port 0 asks the system for a free port, bound to the loopback only with a backlog of 50;
        // the real port is handed to routeTisseoThrough after the thread starts.
        sTisseo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final ServerSocket lServer = sTisseo;
        // Connections are served one at a time on this single thread; an IOException, including
        // the one accept throws once restoreNetwork closes the socket, ends only that round, and
        // the loop then checks isClosed.
        Thread lThread = new Thread(() -> {
            while(!lServer.isClosed())
            {
                try(Socket lSocket = lServer.accept())
                {
                    DataInputStream lIn = new DataInputStream(lSocket.getInputStream());
                    OutputStream lOut = lSocket.getOutputStream();
                    // The SOCKS 5 greeting is one byte, then a count byte and that many bytes,
                    // which are skipped before the handshake reply is written.
                    lIn.readUnsignedByte();
                    lIn.skipBytes(lIn.readUnsignedByte());
                    lOut.write(new byte[]{5, 0});
                    // Of the connect request, three bytes are skipped, then the address type picks
                    // the address length, 4 for type 1, 16 for type 4, otherwise a leading length
                    // byte, and the two port bytes follow.
                    lIn.skipBytes(3);
                    int lType = lIn.readUnsignedByte();
                    lIn.skipBytes((lType == 1 ? 4 : lType == 4 ? 16 : lIn.readUnsignedByte()) + 2);
                    lOut.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                    // ISO-8859-1 maps each byte to one char, so header lines are read without
                    // decoding errors; reading stops at the blank line that ends the headers, and
                    // any request body is left unread.
                    BufferedReader lRequest = new BufferedReader(new InputStreamReader(lIn, StandardCharsets.ISO_8859_1));
                    for(String lLine = lRequest.readLine(); lLine != null && !lLine.isEmpty(); lLine = lRequest.readLine()) {}
                    byte[] lBody = pXml.getBytes(StandardCharsets.UTF_8);
                    // Content-Length is the UTF-8 byte count, which differs from the string length
                    // for non-ASCII text; Connection: close matches the socket being closed after
                    // each answer.
                    lOut.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + lBody.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    lOut.write(lBody);
                }
                catch(IOException pException) {}
            }
        });
        // Daemon, so a thread still blocked in accept does not keep the JVM alive.
        lThread.setDaemon(true);
        lThread.start();
        routeTisseoThrough(lServer.getLocalPort());
    }

    /**
     * Compares the count first, then each adapter item's title in order; a null expected title
     * matches a message with no title.
     */
    private static void assertTitles(ListView pList, String... pTitles)
    {
        assertEquals(pTitles.length, pList.getAdapter().getCount());
        for(int i = 0; i < pTitles.length; i++)
        {
            assertEquals(pTitles[i], ((MessagesParser.Message)pList.getAdapter().getItem(i)).title);
        }
    }
}
