package com.cytatro.Share.SmartDevice;

/**
 * Ports, target and reply layout of the Wi-Fi provisioning of a smart box. One shared instance.
 *
 * The box answers on the listening port with resultOneLen + resultMacLen + resultIpLen bytes:
 * first the byte length of SSID plus password plus 9, then its MAC, then its LAN IPv4 address.
 */
public class EsptouchTaskParameter {
    /**
     * System property naming one host that receives the provisioning datagrams instead of the
     * multicast groups, e.g. 127.0.0.1 for runs on this machine.
     */
    private static final String TARGET_PROPERTY = "esptouch.target";

    private static final int PORT_LISTENING = 18266;
    private static final int TARGET_PORT = 7001;
    private static final int RESULT_ONE_LEN = 1;
    private static final int RESULT_MAC_LEN = 6;
    private static final int RESULT_IP_LEN = 4;
    // The multicast group changes from datagram to datagram, 100 groups in turn.
    private static final int GROUP_COUNT = 100;

    private static EsptouchTaskParameter instance;

    private int datagramCount = 0;

    private EsptouchTaskParameter() {
    }

    public static EsptouchTaskParameter getInstance() {
        if (instance == null) {
            synchronized (EsptouchTaskParameter.class) {
                if (instance == null) {
                    instance = new EsptouchTaskParameter();
                }
            }
        }
        return instance;
    }

    public int getEsptouchResultOneLen() {
        return RESULT_ONE_LEN;
    }

    public int getEsptouchResultMacLen() {
        return RESULT_MAC_LEN;
    }

    public int getEsptouchResultIpLen() {
        return RESULT_IP_LEN;
    }

    public int getPortListening() {
        return PORT_LISTENING;
    }

    public int getTargetPort() {
        return TARGET_PORT;
    }

    /**
     * The value of the esptouch.target property when set; otherwise the next multicast group,
     * 234.(n+1).n.n with n running from 1 to 100.
     */
    public synchronized String getTargetHostname() {
        String target = System.getProperty(TARGET_PROPERTY);
        if (target != null && target.length() > 0) {
            return target;
        }
        int count = 1 + (datagramCount++ % GROUP_COUNT);
        return "234." + (count + 1) + "." + count + "." + count;
    }
}
