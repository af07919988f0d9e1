/*
 * Runs one call, or a chain of calls, to the game server and draws its progress and outcome. The
 * caller queues endpoints with addRequest, then opens the connection with connect, then runs run
 * on a thread. run hands the merged parameters to a RequestWorker, polls it, and ends in a numeric
 * state: 0 on success, 4 to 9 for the ways it can fail. While the state is below 3, paint and the
 * input handlers drive the loading panel, and from 3 up they drive the message dialog. Failures
 * are passed on through DCBlack's shared flags.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ServiceClient implements Runnable {
    public static final String[] endpoints = new String[]{"reg/newAccount", "account/login", "account/validateAccountWithPhoneNumber", "avatar/getAvatar", "cafe/joinCafe", "avatar/createAvatar", "cafe/getCafe", "avatar/updateAvatar", "stats/reportStats", "cafe/createCafe", "cafe/joinCafe", "misc/getHotChocolate", "cafe/getTrophyNames", "stats/getLeaderBoardList", "stats/getLeaderBoard", "account/login", "account/isAccountValidated", "avatar/getAvatar"};
    /**
     * Text ids for the loading message, indexed in step with endpoints; connect looks up the entry
     * for firstEndpoint.
     */
    private int[] endpointCodes = new int[]{650, 651, 652, 655, 657, 655, 655, 654, 654, 656, 657, 655, 655, 658, 658, 652, 652, 653};
    public static String baseUrl;
    public boolean finished;
    /**
     * Holds at most six queued paths, because addRequest does no bounds check.
     */
    private String[] chain = new String[6];
    private int chainLength = 0;
    private Hashtable params = new Hashtable();
    public RequestWorker request;
    public HttpConnection connection;
    public DataOutputStream output;
    public DataInputStream input;
    /**
     * Only the first queued endpoint chooses the URL and the loading text; -1 means nothing is
     * queued yet.
     */
    public int firstEndpoint = -1;
    public int state;
    public int returnCode;
    public Menu screen;
    private Menu loadingPanel;
    public static Sprite listener;
    private boolean layoutPending;
    private int drawState;

    public ServiceClient() {
        // baseUrl is static, so it is built only once across instances, and it stays unset if
        // config 13 is missing.
        if (baseUrl == null || baseUrl.equals("")) {
            String serverUrl;
            if ((serverUrl = Resources.getConfig(13)) != null) {
                // Keep the last two dot-separated parts of the URL, without any port
                RequestWorker.serverHost = serverUrl.substring(serverUrl.lastIndexOf(46, serverUrl.lastIndexOf(46) - 1) + 1).toUpperCase();
                // For a value like a.b.c:80/ the substring step gives B.C:80/ and this cut leaves
                // B.C.
                if (RequestWorker.serverHost.indexOf(58) > -1) {
                    RequestWorker.serverHost = RequestWorker.serverHost.substring(0, RequestWorker.serverHost.indexOf(58));
                }
                // No slash is added before "services", so the config value must end with one for
                // the path to join.
                baseUrl = serverUrl + "services/adapter/" + 1051 + "/";
            }
        }

    }

    /**
     * Parameters from every call go into one shared table, so a later call's value replaces an
     * earlier one under the same key.
     */
    public final void addRequest(int endpoint, Hashtable extraParams) {
        if (this.firstEndpoint == -1) {
            this.firstEndpoint = endpoint;
        }

        this.chain[this.chainLength] = endpoints[endpoint];
        ++this.chainLength;
        if (extraParams != null) {
            Enumeration keys = extraParams.keys();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                this.params.put(key, extraParams.get(key));
            }
        }

    }

    /**
     * Needs addRequest to have run first: with firstEndpoint still -1 the array lookup throws,
     * lands in the last catch and sets state 6.
     */
    public final int connect() {
        try {
            this.connection = (HttpConnection)Connector.open(baseUrl + endpoints[this.firstEndpoint]);
            // The streams passed here are still null at this point, because nothing in this class
            // assigns them.
            this.request = new RequestWorker(this.connection, this.output, this.input);
            this.showLoading((String)null, Resources.getText(this.endpointCodes[this.firstEndpoint]));
            return 0;
        } catch (SecurityException e) {
            this.showMessage(580, Resources.getText(581));
            this.state = 6;
            return -1;
        } catch (ConnectionNotFoundException e) {
            reportError();
            this.state = 6;
            this.showMessage(580, Resources.getText(583));
            return -1;
        } catch (Exception e) {
            reportError();
            this.state = 6;
            this.showMessage(580, Resources.getText(583));
            return -1;
        }
    }

    /**
     * The labelled block lets each failure path skip straight to the final bookkeeping. Every
     * failure path sets a state other than 2, so only a clean run reaches the success branch at
     * the end.
     */
    public final synchronized void run() {
        done: {
            try {
                this.state = 2;
                DCBlack.requestActive = false;
                Hashtable requestParams;
                (requestParams = this.buildParams()).put("cid", new Integer(RequestWorker.userId));
                requestParams.put("did", new Integer(RequestWorker.deviceId));
                requestParams.put("aid", new Integer(RequestWorker.accountId));
                requestParams.put("ver", DCBlack.instance.getAppProperty("MIDlet-Version"));
                this.request.setParams(requestParams);
                Thread thread;
                (thread = new Thread(this.request)).start();

                // Status 0 means the worker has not started yet, so the timeout below only counts
                // from when it starts.
                while(this.request.status == 0) {
                    Thread.sleep(50L);
                }

                // Wait up to 35 seconds for the request to finish or be cancelled
                for(int second = 0; second < 35; ++second) {
                    Thread.sleep(1000L);
                    if (DCBlack.cancelled) {
                        this.state = 9;
                        this.request.abort();
                        this.showMessage(580, Resources.getText(379));
                        DCBlack.cancelled = false;
                        if (this.firstEndpoint == 7) {
                            DCBlack.showError = true;
                        }
                        break;
                    }

                    // Status 3 stops the wait too, but it is then handled as a failure below,
                    // because only status 2 counts as success.
                    if (this.request.status == 2 || this.request.status == 3) {
                        break;
                    }
                }

                // Cancelling already put up its own message, so state 9 skips this check and the
                // response handling.
                if (this.request.status != 2 && this.state != 9) {
                    reportError();
                    this.state = 5;
                    this.request.abort();
                    this.showMessage(580, Resources.getText(583));
                    break done;
                }

                if (this.state != 9) {
                    Hashtable response;
                    // An empty response table counts as a failure even when the worker reported
                    // status 2.
                    if ((response = this.request.getResponse()).size() <= 0) {
                        reportError();
                        this.state = 7;
                        this.showMessage(580, Resources.getText(583));
                        this.request = null;
                        break done;
                    }

                    if (response.containsKey("retc")) {
                        this.returnCode = (Integer)response.get("retc");
                        // A retc of 0 or no retc at all means success, and the state stays 2. Any
                        // other code shows the server's msg text, or an empty dialog if msg is
                        // absent.
                        if (this.returnCode != 0) {
                            this.state = 8;
                            DCBlack.showError = true;
                            String message = "";
                            if (response.containsKey("msg")) {
                                message = message + (String)response.get("msg");
                            }

                            this.showMessage(580, message);
                            break done;
                        }
                    }
                }
            } catch (Exception e) {
                reportError();
                this.state = 4;
                this.showMessage(580, Resources.getText(583));
            }
        }

        if (this.state == 2) {
            this.state = 0;
            // networkState 0 means no outcome has been recorded yet; success marks it 2, and
            // reportError would mark it 1.
            if (DCBlack.networkState == 0) {
                DCBlack.networkState = 2;
            }
        }

        this.finished = true;
    }

    /**
     * For a chain of two or more calls, each path gets a leading slash, the paths go under the
     * "*chain*" key, and the shared parameters are copied into a new table beside them.
     */
    private Hashtable buildParams() {
        Hashtable result = new Hashtable();
        if (this.chainLength > 1) {
            String[] paths = new String[this.chainLength];

            for(int index = 0; index < this.chainLength; ++index) {
                paths[index] = "/" + this.chain[index];
            }

            result.put("*chain*", paths);
            Enumeration keys = this.params.keys();
            while(keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                result.put(key, this.params.get(key));
            }
        } else {
            result = this.params;
        }

        return result;
    }

    /**
     * Returns null until run has finished successfully, so callers can poll this method without
     * checking state.
     */
    public final Hashtable getResult() {
        return this.state == 0 && this.finished ? this.request.getResponse() : null;
    }

    public final void showMessage(int titleId, String text) {
        // The dialog is laid out on the next paint rather than here, because showMessage can be
        // called from the network thread.
        this.layoutPending = true;
        this.screen = null;
        this.screen = new Menu();
        this.screen.setGrid(2, 2, 0);
        if (titleId != -1) {
            this.screen.setTitle(Resources.getText(titleId), (Image)null, 1);
        }

        this.screen.addItem(0, 1, text, (Image[])null, 0);
        this.screen.setPosition(AssetRegistry.panelWidth, AssetRegistry.panelHeight);
        this.screen.setProperty(1, 0);
        // Dialogs use the small font, like the hub's own dialogs.
        this.screen.setFont(AssetRegistry.smallFont);
    }

    public static void setListener(Sprite sprite) {
        listener = sprite;
    }

    private void showLoading(String title, String text) {
        this.loadingPanel = null;
        this.loadingPanel = new Menu();
        this.loadingPanel.setGrid(2, 2, 3);
        if (title != null && title != "") {
            this.loadingPanel.setTitle(title, (Image)null, 1);
        }

        this.loadingPanel.setFont(AssetRegistry.bigFont);
        if (listener != null) {
            this.loadingPanel.addItem(0, 1, (String)null, listener, 0);
        }

        this.loadingPanel.addItem(1, 1, text, (Image[])null, 0);
        this.loadingPanel.setPosition(Resources.getWidth(), Resources.getHeight());
        this.loadingPanel.setProperty(11, 1);
        this.loadingPanel.layout();
    }

    /**
     * The dialog is centred: on a 240-wide screen with a 200-wide panel, x = (240 - 200) / 2 = 20.
     */
    public final void paint(Graphics g) {
        // States below 3 are still loading; the message dialog shows as soon as there is one.
        if (this.state < 3) {
            this.loadingPanel.drawAt(g, 0, 0);
        } else {
            int x = (Resources.getWidth() - AssetRegistry.panelWidth) / 2;
            int y = (Resources.getHeight() - AssetRegistry.panelHeight) / 2;
            BaseScreen.drawFrame(g, x, y, AssetRegistry.panelWidth, AssetRegistry.panelHeight, 0);
            Menu.drawGradient(g, x, y, this.screen.width, this.screen.height, 10397814, 12632627, 4);
            // The layout deferred by showMessage happens here, once, before the first draw of a
            // new dialog.
            if (this.layoutPending) {
                this.screen.layout();
                this.layoutPending = false;
            }

            this.screen.drawAt(g, x, y);
        }

    }

    public final void handleKey(int key) {
        if (this.state < 3) {
            this.loadingPanel.handleKey(key, 0);
        } else {
            this.screen.handleKey(key, 0);
        }

        this.drawState = this.state;
    }

    public final void handlePointer(int x, int y) {
        if (this.state < 3) {
            this.loadingPanel.onPointer(x, y);
        } else {
            this.screen.onPointer(x, y);
        }

    }

    /**
     * Lets other code force an outcome; state 0 with finished set makes getResult return the
     * worker's response.
     */
    public final void setState(int state, int returnCode) {
        this.state = state;
        this.returnCode = returnCode;
    }

    /**
     * The first network failure only marks networkState as 1 and shows no error; any later failure
     * sets showError.
     */
    public static void reportError() {
        if (DCBlack.networkState == 0) {
            DCBlack.networkState = 1;
        } else {
            DCBlack.showError = true;
        }

    }
}
