package evlenor.depboard;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Host stand-in: Robolectric's ZoomButtonsController builds no on-screen controls, so the calls
 * that would reach them do nothing here. Its listener stays reachable through
 * simulateZoomInButtonClick() and simulateZoomOutButtonClick().
 */
@Implements(ZoomButtonsController.class)
public class HostZoomButtonsController extends ShadowZoomButtonsController
{
    @Implementation
    protected void setZoomSpeed(long pSpeed) {}

    @Implementation
    protected void setVisible(boolean pVisible) {}

    @Implementation
    protected void setZoomInEnabled(boolean pEnabled) {}

    @Implementation
    protected void setZoomOutEnabled(boolean pEnabled) {}
}
