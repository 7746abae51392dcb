// Stand-in for the box's Ethernet device service, which Robolectric does not have (a device is not
// rebuilt). Registered as getSystemService("ethernet") by the start and the tests; its
// getConfiguration() hands back what setConfiguration() last received, at first a fresh IpConfiguration.
package com.zaltania.ipsetter

import android.net.IpConfiguration

class EthernetServiceStandIn {
    var configuration: IpConfiguration? = IpConfiguration()
}
