/*
 * Builds the main dashboard scene: a draggable top bar, a sidebar of five navigation buttons, and
 * five stacked panels (overview, networks, peers, chat, debug), of which the sidebar shows one at
 * a time. Panels read live state from the session's ConnectX, such as the peer directory, the
 * network IDs and the queues, and always touch nodes on the FX thread, mostly through
 * Platform.runLater. Static fields hold the labels, chat nodes and callbacks so that a
 * three-second timeline, calling refreshStats, and asynchronous callbacks can reach them; each
 * build overwrites these fields with the newest scene's nodes. Actions that send something, such
 * as chat messages, debug probes and network broadcasts, build an event through
 * ConnectX.EventBuilder on a new worker thread and queue it, then report back to a label or the
 * chat list on the FX thread.
 */
package us.daldatro.scene;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import us.daldatro.CXNexusApp;
import us.daldatro.cxnet.ConnectX;
import us.daldatro.cxnet.api.CXMessagePlugin;
import us.daldatro.cxnet.api.CXPlugin;
import us.daldatro.cxnet.api.DataLevel;
import us.daldatro.cxnet.io.IOJob;
import us.daldatro.cxnet.network.CXNetwork;
import us.daldatro.cxnet.network.InputBundle;
import us.daldatro.cxnet.network.events.CXMessage;
import us.daldatro.cxnet.network.events.EventType;
import us.daldatro.session.AppSession;

/**
 * Has no instance state: every member is static, and build is the only public entry. The static
 * label, chat and callback fields below are assigned while build runs, so refreshStats and the
 * asynchronous callbacks can find them. A second build replaces these fields, and from then on
 * only the newest scene's nodes receive updates.
 */
public class DashboardScene {

    /**
     * Overview counters written by refreshStats; they stay null until buildOverviewPanel runs, and
     * refreshStats checks for null before writing to them.
     */
    private static Label lblPeerCount;
    private static Label lblNetCount;
    /**
     * Top-bar state badge; updateStateBadge swaps both its text and its single badge style class.
     */
    private static Label lblState;
    /**
     * Assigned twice in one build, first by buildTopBar and then by buildOverviewPanel, so
     * afterwards it refers to the overview card's label. Both labels keep the text they got when
     * they were created.
     */
    private static Label lblOwnId;
    private static Label lblPort;
    /**
     * Networks-panel line about identity lookups in flight; refreshPendingLookups returns early
     * while it is null.
     */
    private static Label lblPendingLookups;
    /**
     * Debug-panel queue counters. refreshQueueStats checks only lblJobQueue for null, so all five
     * labels must be assigned together, as buildDebugPanel does before its first refresh.
     */
    private static Label lblJobQueue;
    private static Label lblEventQueue;
    private static Label lblOutputQueue;
    private static Label lblRetryQueue;
    private static Label lblPendingLookupsDebug;
    /**
     * Chat list and its scroll pane. The message adders return early while chatMessages is null,
     * and scrollToBottom checks chatScroll.
     */
    private static VBox chatMessages;
    private static ScrollPane chatScroll;
    /**
     * Short own ID shown in the sender line of own chat bubbles; it reads "unknown" until build
     * runs and "???" when build finds no ConnectX or ID.
     */
    private static String ownShortId = "unknown";
    /**
     * Runnable set by buildChatPanel that re-reads CXChat membership; refreshStats runs it on
     * every timer tick.
     */
    private static Runnable chatBadgeRefresh;
    /** The ConnectX that the debug input plugins are registered with. */
    private static ConnectX debugPluginsOwner;

    /**
     * Assembles the whole scene from the session's ConnectX, which may be null, and starts the
     * stats timer. All panels are built before wireSidebarNav so that its handlers can capture
     * them; only the overview panel is built visible, which matches the sidebar's initially active
     * button.
     */
    public static Scene build(Stage owner) {
        ConnectX cx = AppSession.get().cx();
        // Keeps the first eight characters of the own ID for chat headers; with no ConnectX or no
        // ID the placeholder "???" is used instead.
        ownShortId = cx != null && cx.getOwnID() != null ? cx.getOwnID().substring(0, 8) : "???";

        BorderPane root = new BorderPane();
        root.setStyle("-fx-background-color: #0b0920;");

        // buildTopBar creates lblState and sets its first badge at once, so the state shows before
        // the timer's first tick.
        root.setTop(buildTopBar(cx));
        VBox sidebar = buildSidebar();
        root.setLeft(sidebar);

        VBox overviewPanel  = buildOverviewPanel(cx);
        VBox networksPanel  = buildNetworksPanel(cx);
        VBox peersPanel     = buildPeersPanel(cx);
        VBox chatPanel      = buildChatPanel(cx);
        VBox debugPanel     = buildDebugPanel(cx);

        // Lets each panel grow to the full content area and anchor at the top-left. All five share
        // one StackPane cell, and the hidden ones are unmanaged.
        for (VBox p : new VBox[]{ overviewPanel, networksPanel, peersPanel, chatPanel, debugPanel }) {
            p.setMaxHeight(Double.MAX_VALUE);
            p.setMaxWidth(Double.MAX_VALUE);
            StackPane.setAlignment(p, Pos.TOP_LEFT);
        }

        // Stacking order does not decide what is seen: the visible and managed flags, switched by
        // wireSidebarNav, leave exactly one panel showing.
        StackPane content = new StackPane(overviewPanel, networksPanel, peersPanel, chatPanel, debugPanel);
        content.setStyle("-fx-background-color: #0b0920;");
        content.setPadding(new Insets(24, 32, 24, 32));
        root.setCenter(content);

        wireSidebarNav(sidebar, overviewPanel, networksPanel, peersPanel, chatPanel, debugPanel);

        // The timer stops when this scene leaves the window; each call to build starts another one
        // that keeps its own cx reference.
        Timeline timer = new Timeline(new KeyFrame(Duration.seconds(3), e -> refreshStats(cx)));
        timer.setCycleCount(Timeline.INDEFINITE);
        timer.play();

        // Initial window content size of 1100 by 700.
        Scene scene = new Scene(root, 1100, 700);
        // Only a null new window stops the timer; moving the scene from one window straight to
        // another keeps it running.
        scene.windowProperty().addListener((obs, oldWindow, newWindow) -> {
            if (newWindow == null)
                timer.stop();
        });
        return scene;
    }

    /**
     * Builds the title strip with the full own ID, port, state badge and minimize and close
     * buttons. It also sets lblOwnId, lblState and lblPort, and it registers the bar for window
     * dragging.
     */
    private static HBox buildTopBar(ConnectX cx) {
        HBox bar = new HBox(16);
        bar.getStyleClass().add("topbar");
        bar.setAlignment(Pos.CENTER_LEFT);

        Label logo = new Label("CXNexus");
        logo.setStyle("-fx-text-fill: #00c2e0; -fx-font-size: 16px; -fx-font-weight: bold;");

        Separator vsep = new Separator(Orientation.VERTICAL);
        vsep.setPrefHeight(20);

        // Shows the full own ID, or an en dash when there is no ConnectX or no ID yet.
        lblOwnId = new Label(cx != null && cx.getOwnID() != null ? cx.getOwnID() : "–");
        lblOwnId.getStyleClass().add("label-mono");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        lblState = new Label();
        // The port is shown only when a ConnectX exists. The number itself comes from the session,
        // not from the ConnectX.
        lblPort  = new Label(cx != null ? "Port " + AppSession.get().port() : "");
        lblPort.getStyleClass().add("label-muted");
        // Called after lblState exists, so the badge is correct right away rather than three
        // seconds later.
        updateStateBadge(cx);

        // Both window buttons act on the stage that CXNexusApp.stage() returns at build time.
        Stage stage = CXNexusApp.stage();
        Button btnMin = new Button("_");
        Button btnClose = new Button("x");
        for (Button b : new Button[]{ btnMin, btnClose }) {
            b.setStyle("-fx-background-color: rgba(80,50,160,0.4); -fx-text-fill: rgba(255,255,255,0.8);"
                    + "-fx-font-size: 10px; -fx-background-radius: 3; -fx-padding: 1 7; -fx-cursor: hand;");
        }
        // Replaces the shared style the loop just set, so that only the close button gets the red
        // background.
        btnClose.setStyle("-fx-background-color: rgba(180,30,30,0.5); -fx-text-fill: rgba(255,255,255,0.8);"
                + "-fx-font-size: 10px; -fx-background-radius: 3; -fx-padding: 1 7; -fx-cursor: hand;");
        btnMin.setOnAction(e -> stage.setIconified(true));
        // Ends the whole JVM with status 0 instead of just closing the window, so background
        // threads stop with it.
        btnClose.setOnAction(e -> System.exit(0));

        bar.getChildren().addAll(logo, vsep, lblOwnId, spacer, lblPort, lblState, btnMin, btnClose);
        WindowChrome.attachDrag(bar, stage);
        return bar;
    }

    /**
     * Builds the navigation column: one header label and five buttons. Each button's user data
     * holds the panel key that wireSidebarNav switches on. Overview starts marked active to match
     * the one panel built visible.
     */
    private static VBox buildSidebar() {
        VBox sb = new VBox(4);
        sb.getStyleClass().add("sidebar");
        sb.setPrefWidth(190);
        sb.setPadding(new Insets(20, 0, 20, 0));

        Label sectionNav = new Label("  NAVIGATION");
        sectionNav.setStyle("-fx-text-fill: #5e5880; -fx-font-size: 10px; -fx-font-weight: bold; -fx-padding: 0 0 6 0;");

        Button btnOverview  = navBtn("⊞  Overview");
        Button btnNetworks  = navBtn("⬡  Networks");
        Button btnPeers     = navBtn("◉  Peers");
        Button btnChat      = navBtn("✉  CXChat");
        Button btnDebug     = navBtn("⚙  Debug");

        btnOverview.getStyleClass().add("nav-btn-active");

        sb.getChildren().addAll(
            sectionNav,
            btnOverview,
            btnNetworks,
            btnPeers,
            btnChat,
            btnDebug
        );

        // These keys must match the switch cases in wireSidebarNav. A button with a key that no
        // case matches would leave every panel hidden after a click.
        btnOverview.setUserData("overview");
        btnNetworks.setUserData("networks");
        btnPeers.setUserData("peers");
        btnChat.setUserData("chat");
        btnDebug.setUserData("debug");

        return sb;
    }

    /**
     * Gives every Button in the sidebar a click handler and skips the header Label through the
     * instanceof filter. A click moves the active style to the clicked button, hides all five
     * panels, then shows the one named by its user data.
     */
    private static void wireSidebarNav(VBox sidebar,
                                       VBox overview, VBox networks,
                                       VBox peers, VBox chat, VBox debug) {
        List<VBox> panels = List.of(overview, networks, peers, chat, debug);

        sidebar.getChildren().stream()
            .filter(n -> n instanceof Button)
            .map(n -> (Button) n)
            .forEach(btn -> btn.setOnAction(e -> {
                // Strips the active class from every button before adding it to the clicked one,
                // so exactly one button stays highlighted.
                sidebar.getChildren().stream()
                    .filter(n -> n instanceof Button)
                    .forEach(n -> n.getStyleClass().remove("nav-btn-active"));
                btn.getStyleClass().add("nav-btn-active");

                // Hiding and unmanaging every panel first means the StackPane lays out only the
                // one chosen next; unmanaged panels take no space.
                panels.forEach((VBox p) -> { p.setVisible(false); p.setManaged(false); });

                // Making a panel visible fires the visibility listeners that the chat and debug
                // panels register, which refresh their contents.
                String id = (String) btn.getUserData();
                switch (id) {
                    case "overview"  -> { overview.setVisible(true);  overview.setManaged(true);  }
                    case "networks"  -> { networks.setVisible(true);  networks.setManaged(true);  }
                    case "peers"     -> { peers.setVisible(true);     peers.setManaged(true);     }
                    case "chat"      -> { chat.setVisible(true);      chat.setManaged(true);      }
                    case "debug"     -> { debug.setVisible(true);     debug.setManaged(true);     }
                }
            }));
    }

    /**
     * Builds the panel visible at start: four stat cards, the identity card and a static note on
     * the queues. It sets lblPeerCount and lblNetCount, which read "0" until refreshStats fills
     * them in.
     */
    private static VBox buildOverviewPanel(ConnectX cx) {
        VBox panel = new VBox(24);
        panel.setVisible(true);

        Label title = new Label("Overview");
        title.setStyle("-fx-text-fill: #f0eeff; -fx-font-size: 18px; -fx-font-weight: bold;");

        lblPeerCount = statValue("0");
        lblNetCount  = statValue("0");

        HBox stats = new HBox(16,
            statCard("Connected Peers", lblPeerCount),
            statCard("Active Networks", lblNetCount),
            statCard("Port", statValue(String.valueOf(AppSession.get().port()))),
            statCard("Root Dir", smallLabel(AppSession.get().rootDir()))
        );
        stats.setAlignment(Pos.CENTER_LEFT);

        VBox idCard = new VBox(10);
        idCard.getStyleClass().add("card");
        idCard.setPadding(new Insets(18, 22, 18, 22));
        Label idTitle = new Label("Node Identity");
        idTitle.setStyle("-fx-text-fill: #f0eeff; -fx-font-weight: bold;");
        // Replaces the top bar's label in lblOwnId with this card's label; no later code changes
        // the text of either one.
        lblOwnId = new Label(cx != null && cx.getOwnID() != null ? cx.getOwnID() : "–");
        lblOwnId.getStyleClass().add("label-mono");
        lblOwnId.setWrapText(true);
        Label copyHint = new Label("CXID (full UUID)");
        copyHint.getStyleClass().add("label-muted");
        idCard.getChildren().addAll(idTitle, lblOwnId, copyHint);

        VBox qCard = new VBox(10);
        qCard.getStyleClass().add("card");
        qCard.setPadding(new Insets(18, 22, 18, 22));
        Label qTitle = new Label("Queue Status");
        qTitle.setStyle("-fx-text-fill: #f0eeff; -fx-font-weight: bold;");
        Label qHint = new Label("Event and output queues are processed automatically in background threads.");
        qHint.getStyleClass().add("label-muted");
        qHint.setWrapText(true);
        qCard.getChildren().addAll(qTitle, qHint);

        panel.getChildren().addAll(title, stats, idCard, qCard);
        return panel;
    }

    /**
     * Builds the hidden Networks panel: a card that opens the network setup flow, and a list of
     * tracked networks. The list is filled at build and by its Refresh button, never by the timer,
     * while the pending-lookup line under it is also refreshed on every timer tick.
     */
    private static VBox buildNetworksPanel(ConnectX cx) {
        VBox panel = new VBox(18);
        panel.setVisible(false);
        panel.setManaged(false);

        Label title = new Label("Networks");
        title.setStyle("-fx-text-fill: #f0eeff; -fx-font-size: 18px; -fx-font-weight: bold;");

        VBox joinCard = new VBox(12);
        joinCard.getStyleClass().add("card");
        joinCard.setPadding(new Insets(18, 22, 18, 22));
        joinCard.setMaxWidth(500);
        Label joinTitle = new Label("Join or Create a Network");
        joinTitle.setStyle("-fx-text-fill: #f0eeff; -fx-font-weight: bold;");
        Label joinHint = new Label("Opens the same connect/create flow used during onboarding, so joins "
                + "behave identically whether this is your first network or your fifth.");
        joinHint.setStyle("-fx-text-fill: #5e5880; -fx-font-size: 11px;");
        joinHint.setWrapText(true);
        Button btnOpenJoin = new Button("Join / Create a Network →");
        btnOpenJoin.getStyleClass().add("btn-primary");
        // Opens the setup flow with no preset network, unlike the chat panel, which passes
        // "CXChat".
        btnOpenJoin.setOnAction(e -> CXNexusApp.showNetworkSetup());
        joinCard.getChildren().addAll(joinTitle, joinHint, btnOpenJoin);

        VBox listCard = new VBox(10);
        listCard.getStyleClass().add("card");
        listCard.setPadding(new Insets(18, 22, 18, 22));
        Label listTitle = new Label("Tracked Networks");
        listTitle.setStyle("-fx-text-fill: #f0eeff; -fx-font-weight: bold;");
        VBox netRows = new VBox(6);
        netRows.setId("net-rows");
        Button btnRefreshNets = new Button("Refresh");
        btnRefreshNets.getStyleClass().add("btn-secondary");
        lblPendingLookups = new Label("");
        lblPendingLookups.getStyleClass().add("label-muted");
        btnRefreshNets.setOnAction(e -> {
            refreshNetworkRows(cx, netRows);
            refreshPendingLookups(cx);
        });
        // One fill at build time; after that the rows change only when Refresh is pressed.
        refreshNetworkRows(cx, netRows);
        refreshPendingLookups(cx);
        listCard.getChildren().addAll(listTitle, netRows, lblPendingLookups, btnRefreshNets);

        panel.getChildren().addAll(title, joinCard, listCard);
        return panel;
    }

    /**
     * Shows how many peer identity lookups are pending, taken from the size of pendingPeerLookups,
     * or clears the text when the count is zero. A null at any link of the chain counts as zero.
     * Example: 1 pending gives "Resolving 1 peer identity lookup…", and 3 give "Resolving 3 peer
     * identity lookups…".
     */
    private static void refreshPendingLookups(ConnectX cx) {
        if (lblPendingLookups == null) return;
        // The count is read inside runLater, so it reflects the state when the FX thread runs the
        // update, not when this method was called.
        Platform.runLater(() -> {
            int pending = cx != null && cx.nodeMesh != null && cx.nodeMesh.peerDirectory != null
                && cx.nodeMesh.peerDirectory.pendingPeerLookups != null
                ? cx.nodeMesh.peerDirectory.pendingPeerLookups.size() : 0;
            lblPendingLookups.setText(pending > 0
                ? "Resolving " + pending + " peer identity lookup" + (pending == 1 ? "" : "s") + "…"
                : "");
        });
    }

    /**
     * Rebuilds the network list on the FX thread, one row per ID from getNetworkIDs. An ID for
     * which getNetwork returns null shows as PENDING; a live network shows as ACTIVE together with
     * its whitelist mode and a Configure button.
     */
    private static void refreshNetworkRows(ConnectX cx, VBox container) {
        Platform.runLater(() -> {
            // Clearing first makes every refresh replace the rows instead of appending duplicates.
            container.getChildren().clear();
            for (String netId : cx.getNetworkIDs()) {
                CXNetwork net = cx.getNetwork(netId);
                HBox row = new HBox(16);
                row.setAlignment(Pos.CENTER_LEFT);
                row.setPadding(new Insets(6, 0, 6, 0));

                Label id = new Label(netId);
                id.setStyle("-fx-text-fill: #00c2e0; -fx-font-weight: bold; -fx-min-width: 120;");
                Label badge = new Label(net != null ? "ACTIVE" : "PENDING");
                badge.getStyleClass().add(net != null ? "badge-ok" : "badge-warn");
                // Reads Whitelist only when there is a live network with a configuration whose
                // whitelistMode equals Boolean.TRUE; a null flag or a missing configuration reads
                // Open.
                Label wl = new Label(
                    net != null && Boolean.TRUE.equals(net.configuration != null
                        ? net.configuration.whitelistMode : false) ? "Whitelist" : "Open");
                wl.getStyleClass().add("label-muted");

                Button btnConfigure = new Button("Configure →");
                btnConfigure.getStyleClass().add("btn-ghost");
                // Each button keeps its own row's netId, so Configure opens the configuration view
                // for that network.
                btnConfigure.setOnAction(e -> CXNexusApp.showNetworkConfig(netId));

                Region rowSpacer = new Region();
                HBox.setHgrow(rowSpacer, Priority.ALWAYS);
                row.getChildren().addAll(id, badge, wl, rowSpacer, btnConfigure);
                container.getChildren().add(row);
            }
            // An empty ID list leaves the container empty after the loop, which is the only case
            // that adds the placeholder.
            if (container.getChildren().isEmpty()) {
                Label empty = new Label("No networks tracked yet.");
                empty.getStyleClass().add("label-muted");
                container.getChildren().add(empty);
            }
        });
    }

    /**
     * Builds the Peers panel: a table of peer directory entries with a manual refresh, and a card
     * that asks the ConnectX to resolve a CXID asynchronously. A resolve that succeeds refreshes
     * the table.
     */
    private static VBox buildPeersPanel(ConnectX cx) {
        VBox panel = new VBox(18);
        panel.setVisible(false);
        panel.setManaged(false);

        Label title = new Label("Connected Peers");
        title.setStyle("-fx-text-fill: #f0eeff; -fx-font-size: 18px; -fx-font-weight: bold;");

        TableView<PeerRow> table = new TableView<>();
        table.getStyleClass().add("table-view");
        VBox.setVgrow(table, Priority.ALWAYS);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        TableColumn<PeerRow, String> colShort = new TableColumn<>("Short ID");
        // PropertyValueFactory finds getShortId and the other getters on PeerRow by reflection, so
        // these property names must match its public getters.
        colShort.setCellValueFactory(new PropertyValueFactory<>("shortId"));
        colShort.setMaxWidth(100);
        TableColumn<PeerRow, String> colFull = new TableColumn<>("Full CXID");
        colFull.setCellValueFactory(new PropertyValueFactory<>("fullId"));
        TableColumn<PeerRow, String> colAddr = new TableColumn<>("Address");
        colAddr.setCellValueFactory(new PropertyValueFactory<>("address"));
        colAddr.setMaxWidth(200);
        TableColumn<PeerRow, String> colSigned = new TableColumn<>("Last Signed");
        colSigned.setCellValueFactory(new PropertyValueFactory<>("signedAt"));
        colSigned.setMaxWidth(140);

        table.getColumns().addAll(colShort, colFull, colAddr, colSigned);

        ObservableList<PeerRow> rows = FXCollections.observableArrayList();
        // The table shows this list directly; refreshPeers clears and refills it, so the table
        // updates in place.
        table.setItems(rows);

        Button btnRefresh = new Button("↺  Refresh Peers");
        btnRefresh.getStyleClass().add("btn-secondary");
        btnRefresh.setOnAction(e -> refreshPeers(cx, rows));

        refreshPeers(cx, rows);

        VBox lookupCard = new VBox(10);
        lookupCard.getStyleClass().add("card");
        lookupCard.setPadding(new Insets(16, 20, 16, 20));
        Label lookupTitle = new Label("Resolve Peer by CXID");
        lookupTitle.setStyle("-fx-text-fill: #f0eeff; -fx-font-weight: bold;");
        Label lookupHint = new Label("Asks EPOCH and known peers for a cosigned identity if this node hasn't "
                + "met the peer directly yet. Verified entries appear above once resolved.");
        lookupHint.setStyle("-fx-text-fill: #5e5880; -fx-font-size: 11px;");
        lookupHint.setWrapText(true);
        TextField tfLookupId = field("Target CXID", "");
        Label lblLookupStatus = new Label("");
        lblLookupStatus.setStyle("-fx-font-size: 11px;");
        lblLookupStatus.setWrapText(true);
        Button btnLookup = new Button("Resolve");
        btnLookup.getStyleClass().add("btn-secondary");
        btnLookup.setOnAction(e -> {
            String targetId = tfLookupId.getText().trim();
            if (targetId.isEmpty()) { setStatus(lblLookupStatus, "Enter a CXID to resolve.", "err"); return; }
            setStatus(lblLookupStatus, "Requesting identity for "
                    + (targetId.length() >= 8 ? targetId.substring(0, 8) : targetId) + "…", "warn");
            // The button stays disabled until the job's doAfter runs, so this card cannot start
            // overlapping lookups.
            btnLookup.setDisable(true);
            // doAfter wraps its UI work in runLater, so the label and button are changed on the FX
            // thread whatever thread calls it.
            cx.requestPeerLookupAsync(targetId, false, new IOJob() {
                @Override
                public void doAfter(boolean success) {
                    Platform.runLater(() -> {
                        btnLookup.setDisable(false);
                        // Counts as resolved only when success is true and o holds a Node; every
                        // other outcome re-enables the button and shows the error text without
                        // refreshing the table.
                        if (success && o instanceof us.daldatro.cxnet.network.nodemesh.Node) {
                            setStatus(lblLookupStatus, "Resolved and verified.", "ok");
                            refreshPeers(cx, rows);
                        } else {
                            setStatus(lblLookupStatus, "No verified response after retries -- "
                                    + "peer may be offline or unknown to EPOCH.", "err");
                        }
                    });
                }
            });
        });
        HBox lookupRow = new HBox(8, tfLookupId, btnLookup);
        HBox.setHgrow(tfLookupId, Priority.ALWAYS);
        lookupCard.getChildren().addAll(lookupTitle, lookupHint, lookupRow, lblLookupStatus);

        panel.getChildren().addAll(title, btnRefresh, table, lookupCard);
        return panel;
    }

    /**
     * Replaces the table rows with one PeerRow for each value in hv, built on the FX thread. If
     * the mesh, the directory or the map is missing, the table is left empty.
     */
    private static void refreshPeers(ConnectX cx, ObservableList<PeerRow> rows) {
        Platform.runLater(() -> {
            // Clearing before the null checks means a missing directory gives an empty table
            // rather than stale rows.
            rows.clear();
            if (cx == null || cx.nodeMesh == null || cx.nodeMesh.peerDirectory == null) return;
            Map<String, us.daldatro.cxnet.network.nodemesh.Node> hv =
                cx.nodeMesh.peerDirectory.hv;
            if (hv == null) return;
            // signedAt is read as epoch milliseconds and formatted in the default time zone as
            // month/day and time; a value of zero or less shows a dash.
            SimpleDateFormat fmt = new SimpleDateFormat("MM/dd HH:mm:ss");
            for (var e : hv.entrySet()) {
                us.daldatro.cxnet.network.nodemesh.Node n = e.getValue();
                // A missing CXID gives "?" in both ID columns, and a missing address gives a dash.
                rows.add(new PeerRow(
                    n.cxID != null ? n.cxID.substring(0, 8) : "?",
                    n.cxID != null ? n.cxID : "?",
                    n.addr != null ? n.addr : "–",
                    n.signedAt > 0 ? fmt.format(new Date(n.signedAt)) : "–"
                ));
            }
        });
    }

    /**
     * Builds the CXChat panel: a join badge, an optional end-to-end recipient picker, the message
     * list and the input row. Sending queues a MESSAGE event to the "CXChat" network on a worker
     * thread, and inbound messages come in through the message plugin registered at the end. It
     * sets chatMessages, chatScroll and chatBadgeRefresh.
     */
    private static VBox buildChatPanel(ConnectX cx) {
        VBox panel = new VBox(0);
        panel.setVisible(false);
        panel.setManaged(false);

        Label title = new Label("CXChat");
        title.setStyle("-fx-text-fill: #f0eeff; -fx-font-size: 18px; -fx-font-weight: bold;");

        Label joinBadge = new Label("DISCONNECTED");
        joinBadge.getStyleClass().add("badge-warn");

        Button btnJoinChat = new Button("Join CXChat");
        btnJoinChat.getStyleClass().add("btn-success");
        // Opens the setup flow preset to the CXChat network.
        btnJoinChat.setOnAction(e -> CXNexusApp.showNetworkSetup("CXChat"));

        // Membership is judged only by getNetwork("CXChat") being non-null. Both badge classes are
        // removed first, then the badge and the join button are switched together, so exactly one
        // badge class remains.
        Runnable updateChatBadge = () -> Platform.runLater(() -> {
            boolean joined = cx.getNetwork("CXChat") != null;
            joinBadge.getStyleClass().removeAll("badge-warn", "badge-ok");
            if (joined) {
                joinBadge.setText("JOINED");
                joinBadge.getStyleClass().add("badge-ok");
                btnJoinChat.setText("Joined");
                btnJoinChat.setDisable(true);
            } else {
                joinBadge.setText("DISCONNECTED");
                joinBadge.getStyleClass().add("badge-warn");
                btnJoinChat.setText("Join CXChat");
                btnJoinChat.setDisable(false);
            }
        });
        // Runs once now, again whenever the panel becomes visible, and on every timer tick through
        // chatBadgeRefresh.
        updateChatBadge.run();
        chatBadgeRefresh = updateChatBadge;

        panel.visibleProperty().addListener((obs, old, val) -> {
            if (val) updateChatBadge.run();
        });

        Region hSpacer = new Region();
        HBox.setHgrow(hSpacer, Priority.ALWAYS);
        HBox topStrip = new HBox(10, title, hSpacer, joinBadge, btnJoinChat);
        topStrip.setAlignment(Pos.CENTER_LEFT);
        topStrip.setPadding(new Insets(0, 0, 6, 0));

        CheckBox cbEncrypt = new CheckBox("Encrypt (E2E)");
        cbEncrypt.setStyle("-fx-text-fill: #c0b8f0;");

        // Insertion-ordered, so the checkboxes keep the order of the directory; only
        // refreshRecipients fills or clears it.
        Map<String, CheckBox> recipientBoxes = new LinkedHashMap<>();
        VBox recipientListBox = new VBox(4);
        recipientListBox.setPadding(new Insets(4, 0, 2, 0));

        // Rebuilds the checkboxes from hv on the FX thread. The map and the view are cleared
        // together so they list the same nodes, and a missing or empty directory shows a
        // placeholder instead.
        Runnable refreshRecipients = () -> Platform.runLater(() -> {
            recipientBoxes.clear();
            recipientListBox.getChildren().clear();
            if (cx.nodeMesh == null || cx.nodeMesh.peerDirectory == null
                    || cx.nodeMesh.peerDirectory.hv == null
                    || cx.nodeMesh.peerDirectory.hv.isEmpty()) {
                recipientListBox.getChildren().add(muted("No peers in directory."));
                return;
            }
            for (var e : cx.nodeMesh.peerDirectory.hv.entrySet()) {
                us.daldatro.cxnet.network.nodemesh.Node n = e.getValue();
                String id = n.cxID != null ? n.cxID : "?";
                String shortId = id.length() >= 8 ? id.substring(0, 8) : id;
                // The address is appended after two spaces only when present and not blank.
                String addr = n.addr != null && !n.addr.isBlank() ? "  " + n.addr : "";
                CheckBox cb = new CheckBox(shortId + "…" + addr);
                cb.setStyle("-fx-text-fill: #c0b8f0; -fx-font-size: 11px;");
                recipientBoxes.put(id, cb);
                recipientListBox.getChildren().add(cb);
            }
        });

        ScrollPane recipientScroll = new ScrollPane(recipientListBox);
        recipientScroll.setFitToWidth(true);
        recipientScroll.setPrefHeight(110);
        recipientScroll.setStyle("-fx-background-color: rgba(255,255,255,0.03); "
                + "-fx-background: rgba(255,255,255,0.03); "
                + "-fx-border-color: rgba(100,60,200,0.2); -fx-border-radius: 6;");

        Button btnRefreshRecipients = new Button("↺ Refresh");
        btnRefreshRecipients.getStyleClass().add("btn-ghost");
        btnRefreshRecipients.setOnAction(e -> refreshRecipients.run());

        Button btnSelectAll = new Button("All");
        btnSelectAll.getStyleClass().add("btn-ghost");
        // All and None act on the map as it is now, so they reach only the checkboxes from the
        // latest refresh.
        btnSelectAll.setOnAction(e -> recipientBoxes.values().forEach(cb -> cb.setSelected(true)));

        Button btnSelectNone = new Button("None");
        btnSelectNone.getStyleClass().add("btn-ghost");
        btnSelectNone.setOnAction(e -> recipientBoxes.values().forEach(cb -> cb.setSelected(false)));

        Label recipientLabel = new Label("Recipients:");
        recipientLabel.setStyle("-fx-text-fill: #7a78a0; -fx-font-size: 11px;");
        HBox recipientHeader = new HBox(6, recipientLabel, btnRefreshRecipients, btnSelectAll, btnSelectNone);
        recipientHeader.setAlignment(Pos.CENTER_LEFT);

        VBox encryptPanel = new VBox(6, recipientHeader, recipientScroll);
        encryptPanel.setStyle("-fx-background-color: rgba(0,194,224,0.05); -fx-background-radius: 8; "
                + "-fx-padding: 8 12; -fx-border-color: rgba(0,194,224,0.15); -fx-border-radius: 8;");
        // Starts hidden and unmanaged, so it takes no space until Encrypt is ticked.
        encryptPanel.setManaged(false);
        encryptPanel.setVisible(false);

        // Ticking the box shows the picker and reloads the recipients from the directory, which
        // drops earlier checks; unticking only hides it.
        cbEncrypt.selectedProperty().addListener((obs, old, val) -> {
            encryptPanel.setManaged(val);
            encryptPanel.setVisible(val);
            if (val) refreshRecipients.run();
        });

        HBox encryptStrip = new HBox(10, cbEncrypt);
        encryptStrip.setAlignment(Pos.CENTER_LEFT);
        encryptStrip.setPadding(new Insets(0, 0, 6, 0));

        chatMessages = new VBox(8);
        chatMessages.setPadding(new Insets(10));
        chatMessages.setFillWidth(true);

        // clearEmptyHint finds this label by the prefix "Messages will appear", so the two texts
        // must stay in step.
        Label emptyHint = new Label("Messages will appear here once you join CXChat and peers connect.");
        emptyHint.getStyleClass().add("label-muted");
        chatMessages.getChildren().add(emptyHint);

        chatScroll = new ScrollPane(chatMessages);
        chatScroll.setFitToWidth(true);
        chatScroll.setStyle("-fx-background-color: #0b0920; -fx-background: #0b0920;"
                + "-fx-border-color: rgba(100,60,200,0.3); -fx-border-radius: 10;");
        VBox.setVgrow(chatScroll, Priority.ALWAYS);

        TextField tfMsg = new TextField();
        tfMsg.setPromptText("Type a message...");
        tfMsg.getStyleClass().add("text-field");
        HBox.setHgrow(tfMsg, Priority.ALWAYS);

        Button btnSend = new Button("Send");
        btnSend.getStyleClass().add("btn-primary");
        btnSend.setPrefWidth(90);
        btnSend.setDefaultButton(true);

        // Reads and trims the input and ignores empty text; with encryption on it also requires at
        // least one checked recipient. The field is cleared and the own bubble added before the
        // worker runs, so the bubble appears even if the send later fails, and a failure only adds
        // a system line.
        Runnable sendAction = () -> {
            String text = tfMsg.getText().trim();
            if (text.isEmpty()) return;
            boolean encrypt = cbEncrypt.isSelected();
            // Recipients are the keys of recipientBoxes, which are full CXIDs or "?" when a node
            // has no ID. They are collected on the FX thread, so later checkbox changes cannot
            // affect the list the worker task sends to.
            final List<String> recipients = new ArrayList<>();
            if (encrypt) {
                for (var entry : recipientBoxes.entrySet()) {
                    if (entry.getValue().isSelected()) recipients.add(entry.getKey());
                }
                if (recipients.isEmpty()) {
                    addSystemMessage("Encryption on but no recipients checked.");
                    return;
                }
            }
            tfMsg.clear();
            // The " [E2E]" tag goes into the local bubble only; the event carries the typed text
            // as it is.
            addOwnMessage(text + (encrypt ? " [E2E]" : ""));
            Task<Void> t = new Task<>() {
                @Override protected Void call() throws Exception {
                    CXMessage msg = new CXMessage(text);
                    // The message is serialized in the "cxJSON1" format and sent as UTF-8 bytes in
                    // a MESSAGE event addressed to the CXChat network.
                    String json = ConnectX.serialize("cxJSON1", msg);
                    ConnectX.EventBuilder eb = cx.buildEvent(EventType.MESSAGE, json.getBytes(StandardCharsets.UTF_8))
                        .toNetwork("CXChat");
                    // Every send takes exactly one of two paths before queue: add each chosen
                    // recipient and then encrypt, or signData.
                    if (encrypt) {
                        for (String r : recipients) eb.addRecipient(r);
                        eb.encrypt();
                    } else {
                        eb.signData();
                    }
                    eb.queue();
                    return null;
                }
            };
            // Task handlers run on the FX thread, and addSystemMessage posts its own update as
            // well.
            t.setOnFailed(e -> addSystemMessage("Send failed: " + t.getException().getMessage()));
            // Each send runs on a thread of its own.
            new Thread(t).start();
        };

        btnSend.setOnAction(e -> sendAction.run());
        // Enter in the field and the Send button share one action, and an empty field makes it
        // return at once.
        tfMsg.setOnAction(e -> sendAction.run());

        HBox inputRow = new HBox(10, tfMsg, btnSend);
        inputRow.setAlignment(Pos.CENTER);
        inputRow.setPadding(new Insets(10, 0, 0, 0));

        // registerChatPlugin checks a session flag, so building the panel again adds no second
        // plugin.
        registerChatPlugin(cx);

        panel.getChildren().addAll(topStrip, encryptStrip, encryptPanel, chatScroll, inputRow);
        return panel;
    }

    /**
     * Adds a CXMessagePlugin once per session. The session flag is set only when addPlugin reports
     * success, so a failed add is tried again on the next build. The plugin drops messages whose
     * sender equals the own ID, because sendAction already shows own messages, and posts the rest
     * to the FX thread.
     */
    private static void registerChatPlugin(ConnectX cx) {
        if (cx == null || AppSession.get().isChatPluginRegistered()) return;
        boolean ok = cx.addPlugin(new CXMessagePlugin() {
            @Override public void onMessage(String senderID, CXMessage message) {
                String ownID = cx.getOwnID();
                if (senderID != null && senderID.equals(ownID)) return;
                // Sender label: the first eight characters, the whole ID when shorter, or "?" when
                // there is none.
                final String shortId = senderID != null && senderID.length() >= 8
                    ? senderID.substring(0, 8) : senderID != null ? senderID : "?";
                // addPeerMessage does not post to the FX thread by itself, so the plugin posts it
                // here.
                Platform.runLater(() -> addPeerMessage(shortId, message.text, message.timestamp));
            }
        });
        if (ok) AppSession.get().markChatPluginRegistered();
    }

    /**
     * Appends a right-aligned bubble with the own short ID and the current local time. It posts
     * itself to the FX thread, so it can be called from any thread. The left padding of 80 keeps
     * own bubbles away from the left edge.
     */
    private static void addOwnMessage(String text) {
        Platform.runLater(() -> {
            if (chatMessages == null) return;
            clearEmptyHint();
            VBox bubble = new VBox(2);
            bubble.getStyleClass().add("chat-bubble-self");
            bubble.setMaxWidth(420);
            Label sender = new Label("You (" + ownShortId + ")");
            sender.getStyleClass().add("chat-sender-self");
            Label body = new Label(text);
            body.getStyleClass().add("chat-bubble-text");
            body.setWrapText(true);
            Label ts = new Label(formatTime(System.currentTimeMillis()));
            ts.getStyleClass().add("chat-time");
            bubble.getChildren().addAll(sender, body, ts);
            HBox row = new HBox(bubble);
            row.setAlignment(Pos.CENTER_RIGHT);
            row.setPadding(new Insets(2, 0, 2, 80));
            chatMessages.getChildren().add(row);
            scrollToBottom();
        });
    }

    /**
     * Appends a left-aligned bubble for a peer's message, stamped with the message's own
     * timestamp. Unlike addOwnMessage it changes the nodes directly, so it must run on the FX
     * thread, as the chat plugin arranges.
     */
    private static void addPeerMessage(String shortId, String text, long timestamp) {
        if (chatMessages == null) return;
        clearEmptyHint();
        VBox bubble = new VBox(2);
        bubble.getStyleClass().add("chat-bubble-other");
        bubble.setMaxWidth(420);
        Label sender = new Label(shortId + "…");
        sender.getStyleClass().add("chat-sender-other");
        Label body = new Label(text);
        body.getStyleClass().add("chat-bubble-text");
        body.setWrapText(true);
        Label ts = new Label(formatTime(timestamp));
        ts.getStyleClass().add("chat-time");
        bubble.getChildren().addAll(sender, body, ts);
        HBox row = new HBox(bubble);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(2, 80, 2, 0));
        chatMessages.getChildren().add(row);
        scrollToBottom();
    }

    /**
     * Appends a centered warning line in amber, posted to the FX thread. It does not remove the
     * empty hint, so the hint can remain above system lines.
     */
    private static void addSystemMessage(String text) {
        Platform.runLater(() -> {
            if (chatMessages == null) return;
            Label l = new Label("⚠ " + text);
            l.setStyle("-fx-text-fill: #faad14; -fx-font-size: 11px;");
            HBox row = new HBox(l);
            row.setAlignment(Pos.CENTER);
            chatMessages.getChildren().add(row);
            scrollToBottom();
        });
    }

    /**
     * Removes the placeholder label by its text prefix; once it is gone, later calls match nothing
     * and leave the list as it is.
     */
    private static void clearEmptyHint() {
        chatMessages.getChildren().removeIf(
            n -> n instanceof Label && ((Label) n).getText().startsWith("Messages will appear"));
    }

    /**
     * Moves the chat view to its end by setting the vertical value to 1.0, which is the
     * ScrollPane's default maximum.
     */
    private static void scrollToBottom() {
        if (chatScroll != null) {
            chatScroll.setVvalue(1.0);
        }
    }

    /**
     * Formats epoch milliseconds as hours, minutes and seconds in the default time zone. It makes
     * a new formatter on every call, so no formatter is shared between threads.
     */
    private static String formatTime(long ms) {
        return new SimpleDateFormat("HH:mm:ss").format(new Date(ms));
    }

    /**
     * Runs every three seconds from the timer in build. The peer and network counters and the
     * state badge are updated in one runLater, while pending lookups, queue counters and the chat
     * badge each post their own update. A null ConnectX skips everything, so the OFFLINE badge set
     * at build stays.
     */
    private static void refreshStats(ConnectX cx) {
        if (cx == null) return;
        Platform.runLater(() -> {
            // The peer count is the size of hv; while any link in the chain is null, the label
            // keeps its last value.
            if (lblPeerCount != null && cx.nodeMesh != null && cx.nodeMesh.peerDirectory != null
                && cx.nodeMesh.peerDirectory.hv != null) {
                lblPeerCount.setText(String.valueOf(cx.nodeMesh.peerDirectory.hv.size()));
            }
            if (lblNetCount != null) {
                lblNetCount.setText(String.valueOf(cx.getNetworkIDs().size()));
            }
            // Always true once buildTopBar has run, which build does before starting the timer.
            if (lblState != null) {
                updateStateBadge(cx);
            }
        });
        refreshPendingLookups(cx);
        refreshQueueStats(cx);
        if (chatBadgeRefresh != null) {
            chatBadgeRefresh.run();
        }
    }

    /**
     * Writes the sizes of the job, event, output and retry queues and the pending-lookup count
     * into the Debug panel's labels on the FX thread. Only lblJobQueue is checked for null, which
     * works because buildDebugPanel assigns all five labels before its first call.
     */
    private static void refreshQueueStats(ConnectX cx) {
        if (cx == null || lblJobQueue == null) return;
        Platform.runLater(() -> {
            lblJobQueue.setText(String.valueOf(cx.jobQueue.size()));
            lblEventQueue.setText(String.valueOf(cx.eventQueue.size()));
            lblOutputQueue.setText(String.valueOf(cx.outputQueue.size()));
            lblRetryQueue.setText(String.valueOf(cx.retryQueue.size()));
            int pending = cx.nodeMesh != null && cx.nodeMesh.peerDirectory != null
                && cx.nodeMesh.peerDirectory.pendingPeerLookups != null
                ? cx.nodeMesh.peerDirectory.pendingPeerLookups.size() : 0;
            lblPendingLookupsDebug.setText(String.valueOf(pending));
        });
    }

    /**
     * Maps the ConnectX state to the badge. No ConnectX gives OFFLINE with badge-err, CXReady
     * gives READY with badge-ok, CXConnecting gives CONNECTING, and any other state shows its name
     * in upper case with badge-warn. The old classes are removed first; a ConnectX with a null
     * state keeps its old text but gets no class. It changes the label directly, so it must be
     * called on the FX thread.
     */
    private static void updateStateBadge(ConnectX cx) {
        if (lblState == null) return;
        lblState.getStyleClass().removeAll("badge-ok", "badge-warn", "badge-err");
        if (cx == null) {
            lblState.setText("OFFLINE");
            lblState.getStyleClass().add("badge-err");
        } else if (cx.state != null) {
            // Switches on the constant's name, so only these two names get their own text and
            // every other state falls to the default case.
            switch (cx.state.name()) {
                case "CXReady" -> {
                    lblState.setText("READY");
                    lblState.getStyleClass().add("badge-ok");
                }
                case "CXConnecting" -> {
                    lblState.setText("CONNECTING");
                    lblState.getStyleClass().add("badge-warn");
                }
                default -> {
                    lblState.setText(cx.state.name().toUpperCase());
                    lblState.getStyleClass().add("badge-warn");
                }
            }
        }
    }

    /**
     * Builds the Debug panel: queue counters, probe controls for each peer, a directory lookup,
     * send controls for each network, and the event log. Peers, networks and the log are rebuilt
     * whenever the panel becomes visible and by their Refresh buttons, while the queue counters
     * follow the timer. It also hands the log refresher to the session and registers the passive
     * input plugins.
     */
    private static VBox buildDebugPanel(ConnectX cx) {
        VBox panel = new VBox(18);
        panel.setVisible(false);
        panel.setManaged(false);

        Label title = new Label("Debug");
        title.setStyle("-fx-text-fill: #f0eeff; -fx-font-size: 18px; -fx-font-weight: bold;");

        ScrollPane scroll = new ScrollPane();
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        VBox.setVgrow(scroll, Priority.ALWAYS);

        VBox inner = new VBox(18);
        inner.setPadding(new Insets(0, 0, 24, 0));
        scroll.setContent(inner);

        ListView<String> logList = new ListView<>();
        logList.setPrefHeight(220);
        logList.setStyle("-fx-background-color: #0a0820; -fx-control-inner-background: #0a0820; "
            + "-fx-font-size: 11px;");

        // Rebuilds the log view from the session's debug entries on the FX thread. Each optional
        // field is printed with its prefix only when it is non-null, a null peer prints "*", and
        // the sid is cut to at most eight characters. Example: an entry with scope CXN, no
        // network, bridge or address, a null peer and a paired sid renders as timestamp, direction
        // and type followed by "[CXN] peer:* sid:" plus eight characters, "…" and " ←rsp".
        Runnable refreshLog = () -> Platform.runLater(() -> {
            logList.getItems().clear();
            for (AppSession.DebugEntry entry : AppSession.get().debugLog()) {
                String scope = entry.scope != null ? "[" + entry.scope + "] " : "";
                String net = entry.network != null ? "net:" + entry.network + " " : "";
                String bridge = entry.bridge != null ? "via:" + entry.bridge + " " : "";
                String addr = entry.address != null ? "adr:" + entry.address + " " : "";
                String paired = entry.pairedSid != null ? " ←rsp" : "";
                logList.getItems().add(entry.timestamp + " " + entry.direction + " "
                    + entry.eventType + " " + scope + net + bridge + addr
                    + "peer:" + (entry.peer != null ? entry.peer : "*")
                    + " sid:" + entry.sid.substring(0, Math.min(8, entry.sid.length()))
                    + "…" + paired);
            }
        });
        // The refresher posts to the FX thread itself, so whoever runs it does not have to be on
        // the FX thread.
        AppSession.get().setDebugRefreshCallback(refreshLog);
        // Guarded by debugPluginsOwner, so only the first build for a given ConnectX adds the
        // plugins.
        registerDebugInputPlugins(cx);

        lblJobQueue         = statValue("0");
        lblEventQueue       = statValue("0");
        lblOutputQueue      = statValue("0");
        lblRetryQueue       = statValue("0");
        // All five counters exist before refreshQueueStats is first called below, which checks
        // only lblJobQueue.
        lblPendingLookupsDebug = statValue("0");
        HBox queueStats = new HBox(12,
            statCard("Job Queue",     lblJobQueue),
            statCard("Event Queue",   lblEventQueue),
            statCard("Output Queue",  lblOutputQueue),
            statCard("Retry Queue",   lblRetryQueue),
            statCard("Pending Lookups", lblPendingLookupsDebug)
        );
        queueStats.setAlignment(Pos.CENTER_LEFT);
        // One fill now; after that the timer keeps the counters current.
        refreshQueueStats(cx);
        VBox queueCard = debugCard("Queue Diagnostics", queueStats);

        VBox peerRows = new VBox(6);
        Button btnRefreshPeers = new Button("↺ Refresh");
        btnRefreshPeers.getStyleClass().add("btn-secondary");

        // Rebuilds one card per hv entry, showing mesh and local-address badges, the peer's
        // networks, send-mode and route selectors, and three probe buttons. The controls belong to
        // their own card, and every handler keeps that entry's ID, so each card probes only its
        // own peer.
        Runnable refreshPeerRows = () -> Platform.runLater(() -> {
            peerRows.getChildren().clear();
            if (cx.nodeMesh == null || cx.nodeMesh.peerDirectory == null
                    || cx.nodeMesh.peerDirectory.hv == null) {
                peerRows.getChildren().add(muted("No peers in directory."));
                return;
            }
            for (var entry : cx.nodeMesh.peerDirectory.hv.entrySet()) {
                us.daldatro.cxnet.network.nodemesh.Node n = entry.getValue();
                String id = n.cxID != null ? n.cxID : "?";
                String shortId = id.length() >= 8 ? id.substring(0, 8) : id;
                boolean hasAddr = n.addr != null && !n.addr.isBlank();
                // Presence is judged by the key in localPeerAddresses, while the listed addresses
                // come from getLocalPeerAddresses. A key with an empty list therefore shows
                // LOCAL(0) and no Local line.
                boolean hasLocal = cx.dataContainer != null
                    && cx.dataContainer.localPeerAddresses.containsKey(id);
                List<String> localAddrs = cx.dataContainer != null
                    ? cx.dataContainer.getLocalPeerAddresses(id) : List.of();
                // Checks the same map being iterated. It is true when the node's cxID is its map
                // key, and false when the key differs from the cxID or the ID fell back to "?".
                boolean inMesh = cx.nodeMesh.peerDirectory.hv.containsKey(id);
                List<String> peerNets = n.networks != null ? n.networks : List.of();

                VBox rowCard = new VBox(4);
                rowCard.setStyle("-fx-background-color: rgba(255,255,255,0.04); -fx-background-radius: 8; -fx-padding: 8 12;");

                HBox top = new HBox(10);
                top.setAlignment(Pos.CENTER_LEFT);
                Label idLbl = new Label(shortId + "…");
                idLbl.setStyle("-fx-text-fill: #00c2e0; -fx-font-weight: bold;");
                Label addrLbl = new Label(hasAddr ? n.addr : "no addr");
                addrLbl.getStyleClass().add("label-muted");
                Label meshBadge = new Label(inMesh ? "IN MESH" : "NOT IN MESH");
                meshBadge.getStyleClass().add(inMesh ? "badge-ok" : "badge-err");
                Label localBadge = new Label(hasLocal
                    ? "LOCAL(" + localAddrs.size() + ")" : "NO LOCAL");
                localBadge.getStyleClass().add(hasLocal ? "badge-ok" : "badge-warn");
                top.getChildren().addAll(idLbl, addrLbl, meshBadge, localBadge);

                Label netsLbl = new Label("Networks: " + (peerNets.isEmpty()
                    ? "none" : String.join(", ", peerNets)));
                netsLbl.setStyle("-fx-text-fill: #9490c0; -fx-font-size: 11px;");

                // Added before the addAll below, so the Local line sits at the top of the card,
                // above the ID row.
                if (hasLocal && !localAddrs.isEmpty()) {
                    Label localLbl = new Label("Local: " + String.join(" | ", localAddrs));
                    localLbl.setStyle("-fx-text-fill: #5e5880; -fx-font-size: 10px;");
                    rowCard.getChildren().add(localLbl);
                }

                ComboBox<SendMode> modeBox = new ComboBox<>(
                    FXCollections.observableArrayList(SendMode.values()));
                ComboBox<RouteMode> routeBox = new ComboBox<>(
                    FXCollections.observableArrayList(RouteMode.values()));
                // With the defaults PLAIN and AUTO and an empty network field, a probe goes
                // straight to the peer with no signing or encryption.
                modeBox.setValue(SendMode.PLAIN);
                routeBox.setValue(RouteMode.AUTO);
                modeBox.setStyle("-fx-font-size: 11px;");
                routeBox.setStyle("-fx-font-size: 11px;");

                TextField tfNetId = field("Network (routing)", "");
                tfNetId.setPrefWidth(140);
                tfNetId.setVisible(false);
                tfNetId.setManaged(false);
                // The network field is shown only for the three network routes. Hiding it does not
                // clear its text, and netArg still reads that text, so a network typed earlier
                // still applies under AUTO.
                routeBox.valueProperty().addListener((obs, old, val) -> {
                    boolean needsNet = val == RouteMode.TO_NETWORK || val == RouteMode.TO_NETWORK_PEER
                        || val == RouteMode.TO_BACKENDS;
                    tfNetId.setVisible(needsNet);
                    tfNetId.setManaged(needsNet);
                });

                Label statusLbl = new Label("");
                statusLbl.setStyle("-fx-text-fill: #7a78a0; -fx-font-size: 10px;");

                Button btnHello = actionBtn("CXHELLO");
                Button btnFind  = actionBtn("PeerFinding");
                Button btnSeed  = actionBtn("SeedRequest");
                // CXHELLO and PeerFinding send an empty payload to this card's peer; the network
                // argument comes from the field, or is null when the field is blank.
                btnHello.setOnAction(e -> sendDebugEvent(cx, EventType.CXHELLO, id, netArg(tfNetId), null,
                    modeBox.getValue(), routeBox.getValue(), statusLbl));
                btnFind.setOnAction(e -> sendDebugEvent(cx, EventType.PeerFinding, id, netArg(tfNetId), null,
                    modeBox.getValue(), routeBox.getValue(), statusLbl));
                btnSeed.setOnAction(e -> {
                    // The default seed network is the field's text only while the field is
                    // managed, that is while a network route is chosen, and not blank; otherwise
                    // it is "CXNET".
                    String defNet = tfNetId.isManaged() && !tfNetId.getText().isBlank()
                        ? tfNetId.getText().trim() : "CXNET";
                    TextInputDialog d = new TextInputDialog(defNet);
                    d.setHeaderText("Network ID for seed payload");
                    // Cancelling the dialog sends nothing. The entered network ID becomes the
                    // UTF-8 payload, while routing still uses the field's network.
                    d.showAndWait().ifPresent(seedNet ->
                        sendDebugEvent(cx, EventType.SEED_REQUEST, id, netArg(tfNetId),
                            seedNet.getBytes(StandardCharsets.UTF_8),
                            modeBox.getValue(), routeBox.getValue(), statusLbl));
                });

                Label modeLabel = new Label("Mode:");
                Label routeLabel = new Label("Route:");
                modeLabel.setStyle("-fx-text-fill: #7a78a0; -fx-font-size: 11px;");
                routeLabel.setStyle("-fx-text-fill: #7a78a0; -fx-font-size: 11px;");
                HBox selectors = new HBox(6, modeLabel, modeBox,
                    routeLabel, routeBox, tfNetId);
                selectors.setAlignment(Pos.CENTER_LEFT);

                HBox actions = new HBox(6, btnHello, btnFind, btnSeed);
                rowCard.getChildren().addAll(top, netsLbl, selectors, actions, statusLbl);
                peerRows.getChildren().add(rowCard);
            }
            // Placeholder only when the map had no entries; the null path above returns with its
            // own message.
            if (peerRows.getChildren().isEmpty())
                peerRows.getChildren().add(muted("No peers found."));
        });
        btnRefreshPeers.setOnAction(e -> refreshPeerRows.run());
        VBox peersCard = debugCard("Peers", peerRows, btnRefreshPeers);

        TextField tfLookup = new TextField();
        tfLookup.setPromptText("CXID to lookup");
        tfLookup.getStyleClass().add("text-field");
        HBox.setHgrow(tfLookup, Priority.ALWAYS);
        Label lookupResult = new Label("Enter a CXID and press Lookup.");
        lookupResult.setStyle("-fx-text-fill: #7a78a0; -fx-font-size: 11px;");
        lookupResult.setWrapText(true);
        Button btnLookup = new Button("Lookup");
        btnLookup.getStyleClass().add("btn-primary");
        // Reads the peer directory on a worker thread and builds a text report; both the success
        // and the failure path write to the result label.
        btnLookup.setOnAction(e -> {
            String cxid = tfLookup.getText().trim();
            if (cxid.isEmpty()) { return; }
            Task<String> t = new Task<>() {
                @Override protected String call() {
                    if (cx.nodeMesh == null || cx.nodeMesh.peerDirectory == null)
                        return "NodeMesh not ready.";
                    // Looks up by exact map key, so the full CXID is needed and a prefix finds
                    // nothing.
                    us.daldatro.cxnet.network.nodemesh.Node n = cx.nodeMesh.peerDirectory.hv.get(cxid);
                    if (n == null) return "Not found in peer directory.";
                    StringBuilder sb = new StringBuilder();
                    sb.append("CXID:  ").append(n.cxID).append("\n");
                    sb.append("Addr:  ").append(n.addr != null ? n.addr : "none").append("\n");
                    sb.append("Nets:  ").append(n.networks != null ? n.networks : "none").append("\n");
                    if (cx.dataContainer != null) {
                        List<String> la = cx.dataContainer.getLocalPeerAddresses(cxid);
                        // The Local line appears only when dataContainer exists, and an empty list
                        // prints "none".
                        sb.append("Local: ").append(la.isEmpty() ? "none" : String.join(", ", la));
                    }
                    return sb.toString();
                }
            };
            // Task handlers already run on the FX thread; the extra runLater only defers the
            // update by one more turn.
            t.setOnSucceeded(ev -> Platform.runLater(() -> lookupResult.setText(t.getValue())));
            t.setOnFailed(ev -> Platform.runLater(() ->
                lookupResult.setText("Error: " + t.getException().getMessage())));
            new Thread(t).start();
        });
        HBox lookupRow = new HBox(8, tfLookup, btnLookup);
        lookupRow.setAlignment(Pos.CENTER_LEFT);
        VBox lookupCard = debugCard("Lookup", lookupRow, lookupResult);

        VBox netDebugRows = new VBox(8);
        Button btnRefreshNets = new Button("↺ Refresh");
        btnRefreshNets.getStyleClass().add("btn-secondary");
        Label netStatusLbl = new Label("");
        netStatusLbl.setStyle("-fx-text-fill: #7a78a0; -fx-font-size: 11px;");

        // Shows the union of live network IDs and watched networks: live ones come first in
        // getNetworkIDs order, and the LinkedHashSet collapses duplicates. A watched ID with no
        // live network shows WATCHED and no configuration line. Each card offers a broadcast to
        // the network and a send to one peer in it.
        Runnable refreshNetRows = () -> Platform.runLater(() -> {
            netDebugRows.getChildren().clear();
            Set<String> allNets = new LinkedHashSet<>(cx.getNetworkIDs());
            if (cx.dataContainer != null) allNets.addAll(cx.dataContainer.watchedNetworks);
            for (String netId : allNets) {
                CXNetwork net = cx.getNetwork(netId);
                boolean live = net != null;
                VBox netCard = new VBox(6);
                netCard.setStyle("-fx-background-color: rgba(255,255,255,0.04); -fx-background-radius: 8; -fx-padding: 8 12;");
                HBox top = new HBox(10);
                top.setAlignment(Pos.CENTER_LEFT);
                Label idLbl = new Label(netId);
                idLbl.setStyle("-fx-text-fill: #00c2e0; -fx-font-weight: bold;");
                Label liveBadge = new Label(live ? "LIVE" : "WATCHED");
                liveBadge.getStyleClass().add(live ? "badge-ok" : "badge-warn");
                top.getChildren().addAll(idLbl, liveBadge);
                if (live && net.configuration != null) {
                    // Shows at most the first 16 characters of nmiPub followed by an ellipsis.
                    // Whitelist prints true only for Boolean.TRUE, so a null flag prints false.
                    Label cfgLbl = new Label("NMI: " + (net.configuration.nmiPub != null
                        ? net.configuration.nmiPub.substring(0, Math.min(16, net.configuration.nmiPub.length())) + "…"
                        : "none")
                        + "  Whitelist: " + Boolean.TRUE.equals(net.configuration.whitelistMode)
                        + "  SeedID: " + (net.configuration.currentSeedID != null
                            ? net.configuration.currentSeedID : "none"));
                    cfgLbl.setStyle("-fx-text-fill: #9490c0; -fx-font-size: 11px;");
                    netCard.getChildren().add(cfgLbl);
                }
                TextField tfBcast = new TextField();
                tfBcast.setPromptText("CXN broadcast payload");
                tfBcast.getStyleClass().add("text-field");
                HBox.setHgrow(tfBcast, Priority.ALWAYS);
                Button btnBcast = actionBtn("Broadcast CXN");
                // Queues the trimmed text as raw UTF-8 bytes in a MESSAGE event to this network,
                // with no signData or encrypt call, whereas the chat send wraps its text in a
                // serialized CXMessage first.
                btnBcast.setOnAction(e -> {
                    String payload = tfBcast.getText().trim();
                    if (payload.isEmpty()) return;
                    Task<Void> t = new Task<>() {
                        @Override protected Void call() {
                            cx.buildEvent(EventType.MESSAGE, payload.getBytes(StandardCharsets.UTF_8))
                              .toNetwork(netId).queue();
                            return null;
                        }
                    };
                    // Every network card writes to the one shared netStatusLbl, so it shows the
                    // text of whichever task finished last.
                    t.setOnSucceeded(ev -> Platform.runLater(() ->
                        netStatusLbl.setText("[" + netId + "] CXN broadcast queued: " + payload)));
                    t.setOnFailed(ev -> Platform.runLater(() ->
                        netStatusLbl.setText("Error: " + t.getException().getMessage())));
                    new Thread(t).start();
                });
                TextField tfPeer = new TextField();
                tfPeer.setPromptText("Peer CXID");
                tfPeer.getStyleClass().add("text-field");
                HBox.setHgrow(tfPeer, Priority.ALWAYS);
                TextField tfMsg = new TextField();
                tfMsg.setPromptText("Payload");
                tfMsg.getStyleClass().add("text-field");
                HBox.setHgrow(tfMsg, Priority.ALWAYS);
                Button btnToPeer = actionBtn("Send to Peer");
                btnToPeer.setOnAction(e -> {
                    String peer = tfPeer.getText().trim();
                    String payload = tfMsg.getText().trim();
                    // Both the peer ID and the payload must be non-empty after trimming, or
                    // nothing is sent.
                    if (peer.isEmpty() || payload.isEmpty()) return;
                    Task<Void> t = new Task<>() {
                        @Override protected Void call() {
                            cx.buildEvent(EventType.MESSAGE, payload.getBytes(StandardCharsets.UTF_8))
                              .toNetworkPeer(netId, peer).queue();
                            return null;
                        }
                    };
                    t.setOnSucceeded(ev -> Platform.runLater(() ->
                        netStatusLbl.setText("[" + netId + "] Peer msg queued to "
                            + peer.substring(0, Math.min(8, peer.length())) + "…")));
                    t.setOnFailed(ev -> Platform.runLater(() ->
                        netStatusLbl.setText("Error: " + t.getException().getMessage())));
                    new Thread(t).start();
                });
                HBox bcastRow = new HBox(6, tfBcast, btnBcast);
                HBox peerRow  = new HBox(6, tfPeer, tfMsg, btnToPeer);
                netCard.getChildren().addAll(top, bcastRow, peerRow);
                netDebugRows.getChildren().add(netCard);
            }
            if (netDebugRows.getChildren().isEmpty())
                netDebugRows.getChildren().add(muted("No networks found."));
        });
        btnRefreshNets.setOnAction(e -> refreshNetRows.run());
        VBox netsCard = debugCard("Networks", netDebugRows, btnRefreshNets, netStatusLbl);

        Button btnClearLog = new Button("Clear");
        btnClearLog.getStyleClass().add("btn-ghost");
        // Clears the list returned by debugLog as well as the view.
        btnClearLog.setOnAction(e -> {
            AppSession.get().debugLog().clear();
            logList.getItems().clear();
        });
        VBox logCard = debugCard("Event Log", logList, btnClearLog);

        inner.getChildren().addAll(queueCard, peersCard, lookupCard, netsCard, logCard);
        panel.getChildren().addAll(title, scroll);

        // Becoming visible refreshes peers, networks and the log, but leaves the queue counters to
        // the timer.
        panel.visibleProperty().addListener((obs, old, val) -> {
            if (val) {
                refreshPeerRows.run();
                refreshNetRows.run();
                refreshLog.run();
            }
        });

        return panel;
    }

    /**
     * Turns the field's trimmed text into a network ID, or into null when it is blank, which
     * sendDebugEvent treats as no network.
     */
    private static String netArg(TextField tf) {
        String v = tf.getText().trim();
        return v.isEmpty() ? null : v;
    }

    /**
     * Adds one passive plugin per response type so that inbound responses reach the debug event
     * log. handleEvent always returns false; this appears to leave the event unconsumed, so other
     * handlers of the same type still run. The set is registered once for each ConnectX, so
     * rebuilding the dashboard does not log each incoming answer again.
     */
    private static void registerDebugInputPlugins(ConnectX cx) {
        // Only the last owner is remembered, so registering for a new ConnectX and later for the
        // first one again adds a second set to the first.
        if (cx == null || cx == debugPluginsOwner) return;
        debugPluginsOwner = cx;
        EventType[] responseTypes = {
            EventType.CXHELLO, EventType.SEED_RESPONSE, EventType.PEER_LIST_RESPONSE,
            EventType.CHAIN_STATUS_RESPONSE, EventType.BLOCK_RESPONSE, EventType.NETEPOCH_RESPONSE
        };
        for (EventType et : responseTypes) {
            String etName = et.name();
            cx.addPlugin(new CXPlugin(etName) {
                { this.dataLevel = DataLevel.INPUT_BUNDLE; }
                @Override public boolean handleEvent(Object data) {
                    if (data instanceof InputBundle ib) {
                        AppSession.get().logInEvent(ib, etName);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Builds one event of the given type with a fresh random sid, routes it and secures it
     * according to the chosen modes, and queues it on a worker thread. On success the outgoing
     * event is written to the session log and a summary goes to the row's status label; on failure
     * only the label changes. A null payload becomes an empty array.
     */
    private static void sendDebugEvent(ConnectX cx, EventType type, String targetCxid,
                                       String targetNetId, byte[] data, SendMode mode,
                                       RouteMode route, Label log) {
        byte[] payload = data != null ? data : new byte[0];
        final String sid = UUID.randomUUID().toString();
        // Short peer text for the log and the label: the first eight characters plus an ellipsis,
        // or "*" when there is no target.
        final String peerShort = targetCxid != null
            ? (targetCxid.length() >= 8 ? targetCxid.substring(0, 8) : targetCxid) + "…" : "*";
        Task<Void> t = new Task<>() {
            @Override protected Void call() throws Exception {
                // The same sid is stamped on the event and written to the log on success, so the
                // two can be matched.
                ConnectX.EventBuilder eb = cx.buildEvent(type, payload).withSid(sid);
                switch (route) {
                    case TO_PEER           -> eb.toPeer(targetCxid);
                    case TO_NETWORK        -> eb.toNetwork(targetNetId);
                    case TO_NETWORK_PEER   -> eb.toNetworkPeer(targetNetId, targetCxid);
                    case TO_BACKENDS       -> eb.toBackends(targetNetId);
                    // AUTO picks the most specific route it can: network and peer, then network
                    // alone, then peer alone. With neither, no route method is called before
                    // queue.
                    case AUTO -> {
                        if (targetNetId != null && targetCxid != null) {
                            eb.toNetworkPeer(targetNetId, targetCxid);
                        } else if (targetNetId != null) {
                            eb.toNetwork(targetNetId);
                        } else if (targetCxid != null) {
                            eb.toPeer(targetCxid);
                        }
                    }
                }
                // PLAIN calls neither signData nor encrypt. E2E adds the target as recipient when
                // there is one, and encrypts in either case.
                switch (mode) {
                    case SIGNED -> eb.signData();
                    case E2E -> {
                        if (targetCxid != null) eb.addRecipient(targetCxid);
                        eb.encrypt();
                    }
                    default -> { }
                }
                eb.queue();
                return null;
            }
        };
        // Runs on the FX thread. The log entry is written first, and the label update is posted
        // one more time through runLater.
        t.setOnSucceeded(e -> {
            // Network-scoped routes are logged as CXN, everything else as CXS
            String scopeGuess = route == RouteMode.TO_NETWORK || route == RouteMode.TO_NETWORK_PEER
                || route == RouteMode.TO_BACKENDS ? "CXN" : "CXS";
            AppSession.get().logOutEvent(sid, type.name(), peerShort, targetNetId, scopeGuess);
            Platform.runLater(() -> log.setText("✓ " + type.name() + " [" + mode + "|" + route + "] sid:"
                + sid.substring(0, 8) + "… → " + peerShort));
        });
        t.setOnFailed(e -> Platform.runLater(() ->
            log.setText("✗ " + type.name() + ": " + t.getException().getMessage())));
        new Thread(t).start();
    }

    /**
     * Security that sendDebugEvent applies to a debug probe before queueing.
     */
    enum SendMode { PLAIN, SIGNED, E2E }

    /**
     * Routing choices for debug probes. The three network routes also reveal the network field and
     * are logged with the CXN scope.
     */
    enum RouteMode { AUTO, TO_PEER, TO_NETWORK, TO_NETWORK_PEER, TO_BACKENDS }

    /**
     * Sidebar button that stretches to the full width of the column.
     */
    private static Button navBtn(String text) {
        Button b = new Button(text);
        b.getStyleClass().add("nav-btn");
        b.setMaxWidth(Double.MAX_VALUE);
        return b;
    }

    /**
     * Stacks the value node above its upper-cased caption; the value can be any node, such as the
     * wrapping root-directory label.
     */
    private static VBox statCard(String key, Node value) {
        VBox card = new VBox(4);
        card.getStyleClass().add("stat-card");
        card.setPrefWidth(150);
        Label k = new Label(key.toUpperCase());
        k.getStyleClass().add("stat-key");
        card.getChildren().addAll(value, k);
        return card;
    }

    private static Label statValue(String text) {
        Label l = new Label(text);
        l.getStyleClass().add("stat-value");
        return l;
    }

    private static Label smallLabel(String text) {
        Label l = new Label(text);
        l.getStyleClass().add("label-muted");
        l.setWrapText(true);
        return l;
    }

    private static TextField field(String prompt, String def) {
        TextField tf = new TextField(def);
        tf.setPromptText(prompt);
        tf.getStyleClass().add("text-field");
        return tf;
    }

    /**
     * Sets the text and exactly one status style, named "label-status-" plus type. type must be
     * ok, warn or err, so that removeAll can clear the style on the next call.
     */
    private static void setStatus(Label l, String msg, String type) {
        Platform.runLater(() -> {
            l.setText(msg);
            l.getStyleClass().removeAll("label-status-ok", "label-status-warn", "label-status-err");
            l.getStyleClass().add("label-status-" + type);
        });
    }

    private static Label muted(String text) {
        Label l = new Label(text);
        l.getStyleClass().add("label-muted");
        return l;
    }

    private static Button actionBtn(String text) {
        Button b = new Button(text);
        b.getStyleClass().add("btn-ghost");
        return b;
    }

    /**
     * Card with a bold title followed by the given nodes in the order passed.
     */
    private static VBox debugCard(String title, Node... contents) {
        VBox card = new VBox(8);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(14, 18, 14, 18));
        Label lbl = new Label(title);
        lbl.setStyle("-fx-text-fill: #f0eeff; -fx-font-weight: bold;");
        card.getChildren().add(lbl);
        card.getChildren().addAll(contents);
        return card;
    }

    /**
     * Immutable row for the Peers table. Its getter names are what PropertyValueFactory resolves,
     * so renaming one leaves its column empty.
     */
    public static class PeerRow {
        private final String shortId, fullId, address, signedAt;

        public PeerRow(String shortId, String fullId, String address, String signedAt) {
            this.shortId  = shortId;
            this.fullId   = fullId;
            this.address  = address;
            this.signedAt = signedAt;
        }

        public String getShortId()  { return shortId; }
        public String getFullId()   { return fullId; }
        public String getAddress()  { return address; }
        public String getSignedAt() { return signedAt; }
    }
}
