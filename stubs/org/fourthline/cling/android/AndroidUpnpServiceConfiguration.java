// Stand-in for Cling 2.x org.fourthline.cling.android.AndroidUpnpServiceConfiguration (Cling is not served):
// relocated jUPnP's default configuration, with Cling's createNetworkAddressFactory(int) to override.
package org.fourthline.cling.android;

import org.fourthline.cling.DefaultUpnpServiceConfiguration;
import org.fourthline.cling.transport.spi.NetworkAddressFactory;

public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

    /** jUPnP refuses its default configuration on Android unless told not to check the runtime. */
    public AndroidUpnpServiceConfiguration() {
        super(false);
    }

    @Override
    protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
        return createNetworkAddressFactory(streamListenPort);
    }

    protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort) {
        return new AndroidNetworkAddressFactory(streamListenPort);
    }
}
