/*
 * Builds the JavaFX scene for creating, editing or waiting on a network. build picks one of three
 * modes from two checks: whether the node already holds the network, and whether the session
 * tracks its ID. It then puts a top bar and a tab pane together from the per-tab builders. The
 * General tab reads its form on the FX thread and hands the values to a background Task that
 * creates or looks up the network and writes its configuration. The pending tab polls every two
 * seconds and swaps in a freshly built view once the network is held. The General, Permissions and
 * Backend Set tabs report results through setStatus, which can be called from any thread.
 */
package us.daldatro.scene;

import java.util.concurrent.ConcurrentHashMap;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import us.daldatro.CXNexusApp;
import us.daldatro.cxnet.ConnectX;
import us.daldatro.cxnet.io.IOJob;
import us.daldatro.cxnet.network.CXNetwork;
import us.daldatro.session.AppSession;

/**
 * NetworkConfigScene — create or edit a CXNetwork’s configuration.
 *
 * Tabs: General | Permissions | Backend Set
 * While a requested network is still being resolved, only a status tab is shown.
 */
public class NetworkConfigScene {

    /**
     * The mode comes from the lookup plus the session's tracked list. With ID "MYNET" held
     * locally, the screen is in configure mode. Not held but tracked, it is pending. Not held and
     * not tracked, or with a null ID, it is new, and the given ID is prefilled. In new mode net
     * stays null and is still passed to the Permissions and Backend builders, which guard against
     * it.
     */
    public static Scene build(Stage owner, String networkId) {
        ConnectX cx = AppSession.get().cx();
        // A null ID skips the lookup entirely, so build never asks ConnectX for a null network.
        CXNetwork net = networkId != null ? cx.getNetwork(networkId) : null;
        boolean isPending = net == null && networkId != null
                && AppSession.get().trackedNetworks().contains(networkId);
        // isNew and isPending are never both true, so the title and tab choices below see exactly
        // one of the three modes.
        boolean isNew = (net == null) && !isPending;

        BorderPane root = new BorderPane();
        root.setStyle("-fx-background-color: #0b0920;");

        // ── custom topbar ─────────────────────────────────────────────────────
        HBox topBar = new HBox(14);
        topBar.getStyleClass().add("topbar");
        topBar.setAlignment(Pos.CENTER_LEFT);

        Button btnBack = new Button("← Networks");
        btnBack.getStyleClass().add("btn-ghost");
        btnBack.setOnAction(e -> CXNexusApp.showDashboard());

        ImageView icon = SetupScene.loadIcon("/CXNet G/X.png", 28);
        // The title follows the mode: "Create CXNetwork" when new, "Resolving MYNET" while
        // pending, otherwise "Configure MYNET".
        Label title = new Label(isNew ? "Create CXNetwork"
                : isPending ? "Resolving " + networkId : "Configure " + networkId);
        title.setStyle("-fx-text-fill: #f0eeff; -fx-font-size: 16px; -fx-font-weight: bold;");
        Region sp = new Region();
        HBox.setHgrow(sp, Priority.ALWAYS);

        Label nodeLabel = new Label();
        // The node label stays empty until an own ID exists; when it does, only its first 8
        // characters are shown, followed by an ellipsis.
        if (cx.getOwnID() != null)
            nodeLabel.setText("Node: " + cx.getOwnID().substring(0, 8) + "…");
        nodeLabel.setStyle("-fx-text-fill: #00c2e0; -fx-font-size: 11px;");

        Stage stage = CXNexusApp.stage();
        Button tbMin = new Button("_");
        Button tbClose = new Button("x");
        tbMin.setStyle("-fx-background-color: rgba(80,50,160,0.4); -fx-text-fill: rgba(255,255,255,0.8);" +
                "-fx-font-size: 10px; -fx-background-radius: 3; -fx-padding: 1 7; -fx-cursor: hand;");
        tbClose.setStyle("-fx-background-color: rgba(180,30,30,0.5); -fx-text-fill: rgba(255,255,255,0.8);" +
                "-fx-font-size: 10px; -fx-background-radius: 3; -fx-padding: 1 7; -fx-cursor: hand;");
        tbMin.setOnAction(e -> stage.setIconified(true));
        // Close ends the whole JVM with status 0 rather than closing just this stage.
        tbClose.setOnAction(e -> System.exit(0));

        topBar.getChildren().addAll(btnBack, icon, title, sp, nodeLabel, tbMin, tbClose);
        WindowChrome.attachDrag(topBar, stage);
        root.setTop(topBar);

        // ── tabs ──────────────────────────────────────────────────────────────
        TabPane tabs = new TabPane();
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabs.setStyle("-fx-background-color: #0b0920; -fx-tab-min-width: 120;");

        // In pending mode the General tab holds the status view, and the other two tabs are left
        // out because both work on a held network.
        Tab tabGeneral = new Tab("General",
                isPending ? buildPendingTab(cx, networkId) : buildGeneralTab(cx, networkId, isNew, net));
        tabs.getTabs().add(tabGeneral);
        if (!isPending) {
            Tab tabPerms = new Tab("Permissions", buildPermissionsTab(cx, net));
            Tab tabBackend = new Tab("Backend Set", buildBackendTab(cx, net));
            tabs.getTabs().addAll(tabPerms, tabBackend);
        }

        root.setCenter(tabs);
        // Tab header bar — force dark; each tab's header takes its tab's style once it is skinned
        tabs.getTabs().forEach(t -> t.setStyle("-fx-background-color: #0b0920;"));
        return new Scene(root, 1100, 700);
    }

    // ── General tab ───────────────────────────────────────────────────────────
    private static ScrollPane buildGeneralTab(ConnectX cx, String networkId,
            boolean isNew, CXNetwork net) {
        // Builds the form for the network's ID, flags, CXIK and tuning values. Warning boxes
        // appear only for an existing network. The save button reads the controls and runs the
        // create-or-update work off the FX thread.
        VBox box = new VBox(20);
        box.setPadding(new Insets(30, 40, 30, 40));
        box.setStyle("-fx-background-color: #0b0920;");

        // Network ID
        box.getChildren().add(sectionTitle("Identity"));
        HBox idRow = new HBox(12);
        TextField tfNet = styledField(networkId != null ? networkId : "", "Network ID  (e.g. MYNET)");
        // The ID can only be typed for a new network; for an existing one the save handler looks
        // the network up by this text, so it must stay the held ID.
        tfNet.setEditable(isNew);
        HBox.setHgrow(tfNet, Priority.ALWAYS);
        idRow.getChildren().add(tfNet);

        CheckBox cbWhitelist = new CheckBox("Whitelist / Private network");
        cbWhitelist.setStyle("-fx-text-fill: #c0b8f0;");
        // Boolean.TRUE.equals treats a null flag as false, so a configuration without
        // whitelistMode set shows an unchecked box.
        if (net != null && net.configuration != null)
            cbWhitelist.setSelected(Boolean.TRUE.equals(net.configuration.whitelistMode));

        CheckBox cbPublicSeed = new CheckBox("Include in public seed distribution");
        cbPublicSeed.setStyle("-fx-text-fill: #c0b8f0;");
        if (net != null && net.configuration != null)
            cbPublicSeed.setSelected(Boolean.TRUE.equals(net.configuration.publicSeed));

        box.getChildren().addAll(idRow, cbWhitelist, cbPublicSeed);

        // CXIK field
        box.getChildren().add(sectionTitle("EPOCH Registration"));
        // Any CXIK still pending in the configuration is shown; with no network or no
        // configuration the field starts empty.
        TextField tfCxik = styledField(
                net != null && net.configuration != null
                        ? (net.configuration.pendingCXIK != null ? net.configuration.pendingCXIK : "")
                        : "",
                "CXIK  –  Integration key from EPOCH (one-time use)");
        Label cxikHint = new Label(
                "Obtain a CXIK from the CXNET NMI operator at operator.example/network. " +
                        "The key is consumed on first submission and cleared after.");
        cxikHint.setStyle("-fx-text-fill: #5e5880; -fx-font-size: 11px;");
        cxikHint.setWrapText(true);
        box.getChildren().addAll(tfCxik, cxikHint);

        // Protocol tuning
        box.getChildren().add(sectionTitle("Protocol Tuning"));
        HBox tuneRow = new HBox(20);
        // Without a configuration the fields fall back to 16 hops and 600 seconds.
        VBox ttlBox = labeledField("Default TTL (hops)",
                styledField(net != null && net.configuration != null
                        ? String.valueOf(net.configuration.defaultTTL) : "16", "hops"));
        VBox syncBox = labeledField("Sync interval (seconds)",
                styledField(net != null && net.configuration != null
                        ? String.valueOf(net.configuration.syncIntervalSeconds) : "600", "seconds"));
        tuneRow.getChildren().addAll(ttlBox, syncBox);
        box.getChildren().add(tuneRow);

        // Permission-check caveat, shown whenever an existing network is being edited.
        if (net != null && !isNew) {
            VBox authBox = new VBox(6);
            authBox.setStyle("-fx-background-color: rgba(180,30,30,0.12); -fx-background-radius: 10;" +
                    "-fx-border-color: rgba(200,60,60,0.4); -fx-border-radius: 10; -fx-border-width: 1;");
            authBox.setPadding(new Insets(14, 18, 14, 18));
            Label authTitle = new Label("⚠  Permission check happens on every peer, not here");
            authTitle.setStyle("-fx-text-fill: #f87171; -fx-font-weight: bold;");
            Label authDesc = new Label(
                    "Saving changes here only produces a request. Each peer independently checks it " +
                            "against their own copy of this network's permission set before honoring it. " +
                            "If you don't actually hold the permission this requires, peers will simply " +
                            "reject it, and repeated unauthorized or invalid signed submissions risk this " +
                            "node being blacklisted from CXNET for tearing the network's state.");
            authDesc.setStyle("-fx-text-fill: #d49090; -fx-font-size: 11px;");
            authDesc.setWrapText(true);
            authBox.getChildren().addAll(authTitle, authDesc);
            box.getChildren().add(authBox);
        }

        // ZT warning
        if (net != null && net.zT) {
            VBox ztBox = new VBox(6);
            ztBox.setStyle("-fx-background-color: rgba(180,120,0,0.15); -fx-background-radius: 10;" +
                    "-fx-border-color: rgba(200,140,0,0.4); -fx-border-radius: 10; -fx-border-width: 1;");
            ztBox.setPadding(new Insets(14, 18, 14, 18));
            Label ztTitle = new Label("⚠  Zero Trust Mode ACTIVE");
            ztTitle.setStyle("-fx-text-fill: #fbbf24; -fx-font-weight: bold;");
            Label ztDesc = new Label(
                    "This network is in Zero Trust mode. The NMI no longer holds special authority. " +
                            "This transition is irreversible. Block consensus requires a multi-peer supermajority.");
            ztDesc.setStyle("-fx-text-fill: #9e7a30; -fx-font-size: 11px;");
            ztDesc.setWrapText(true);
            ztBox.getChildren().addAll(ztTitle, ztDesc);
            box.getChildren().add(ztBox);
        }

        // Save button + status
        Label lblStatus = new Label();
        lblStatus.setStyle("-fx-font-size: 11px;");
        lblStatus.setWrapText(true);

        Button btnSave = new Button(isNew ? "Create Network  →" : "Save Changes");
        btnSave.getStyleClass().add("btn-primary");
        btnSave.setPrefWidth(220);
        btnSave.setOnAction(e -> {
            // An empty or all-blank ID is rejected before the button is disabled, so the user can
            // correct it and retry at once.
            String netId = tfNet.getText().trim();
            if (netId.isEmpty()) {
                setStatus(lblStatus, "Network ID is required.", "err");
                return;
            }
            setStatus(lblStatus, isNew ? "Creating…" : "Saving…", "warn");
            // Disabling the button stops a second click from starting a parallel task; both the
            // success and the failure handler turn it back on.
            btnSave.setDisable(true);

            // The control values are captured here on the FX thread, so the background task only
            // works with these copied strings and booleans and never touches the controls.
            String cxik = tfCxik.getText().trim();
            boolean wl = cbWhitelist.isSelected();
            boolean pub = cbPublicSeed.isSelected();

            Task<Void> task = new Task<>() {
                protected Void call() throws Exception {
                    CXNetwork n;
                    if (isNew) {
                        // The ID is tracked only after createNetwork returns; if creation throws,
                        // the session does not list the ID and the task fails.
                        n = cx.createNetwork(netId);
                        AppSession.get().trackNetwork(netId);
                    } else {
                        n = cx.getNetwork(netId);
                    }
                    // A null network, such as a failed lookup, fails the task, so it is reported
                    // as an error and not as saved.
                    if (n == null)
                        throw new IllegalStateException("Network " + netId + " is not held by this node.");
                    n.configuration.whitelistMode = wl;
                    n.configuration.publicSeed = pub;
                    // A blank CXIK leaves pendingCXIK as it was and skips the submission; only a
                    // non-empty key is stored and submitted.
                    if (!cxik.isEmpty()) {
                        n.configuration.pendingCXIK = cxik;
                        cx.submitNetworkToEpoch(n);
                    }
                    return null;
                }
            };
            task.setOnSucceeded(ev -> Platform.runLater(() -> {
                setStatus(lblStatus, isNew ? "Network created." : "Saved.", "ok");
                btnSave.setDisable(false);
            }));
            // Task failure handlers run on the FX thread. An exception without a message is shown
            // as "Error: null".
            task.setOnFailed(ev -> {
                setStatus(lblStatus, "Error: " + task.getException().getMessage(), "err");
                btnSave.setDisable(false);
            });
            // Each save click starts its own plain thread for the task; the disabled button limits
            // this to one running task per screen.
            new Thread(task).start();
        });

        box.getChildren().addAll(new Separator(), lblStatus, btnSave);

        // Wrapping the form in a scroll pane that fits its width lets the warning boxes extend the
        // page vertically without widening it.
        ScrollPane sp = new ScrollPane(box);
        sp.setFitToWidth(true);
        sp.setStyle("-fx-background-color: #0b0920; -fx-background: #0b0920;");
        return sp;
    }

    // ── Pending tab (requested network not yet verified locally) ──────────────
    private static VBox buildPendingTab(ConnectX cx, String networkId) {
        // Shows what is known about a network that the session tracks but the node does not yet
        // hold. A refresh routine reads the seed responses and the NMI lookup state. The routine
        // runs once at build, then every two seconds, and after each resolve attempt.
        VBox box = new VBox(20);
        box.setPadding(new Insets(30, 40, 30, 40));
        box.setStyle("-fx-background-color: #0b0920;");

        box.getChildren().add(sectionTitle("Resolution Status"));
        Label hint = new Label(
                "This network has been requested but isn't verified locally yet. " +
                        "This screen will switch to the full configuration view automatically once the seed lands.");
        hint.setStyle("-fx-text-fill: #5e5880; -fx-font-size: 11px;");
        hint.setWrapText(true);
        box.getChildren().add(hint);

        VBox statusBox = new VBox(8);
        statusBox.setPadding(new Insets(14, 18, 14, 18));
        statusBox.setStyle("-fx-background-color: #0e0c26; -fx-background-radius: 12;" +
                "-fx-border-color: rgba(100,60,200,0.3); -fx-border-radius: 12; -fx-border-width: 1;");

        Label lblSeedStatus = new Label("Checking for SEED_RESPONSE…");
        lblSeedStatus.setStyle("-fx-text-fill: #c0b8f0; -fx-font-size: 12px;");
        lblSeedStatus.setWrapText(true);
        Label lblNmiStatus = new Label("");
        lblNmiStatus.setStyle("-fx-text-fill: #9490c0; -fx-font-size: 11px;");
        lblNmiStatus.setWrapText(true);

        Button btnResolveNow = new Button("Resolve NMI Now");
        btnResolveNow.getStyleClass().add("btn-secondary");
        btnResolveNow.setVisible(false);
        btnResolveNow.setManaged(false);

        statusBox.getChildren().addAll(lblSeedStatus, lblNmiStatus, btnResolveNow);
        box.getChildren().add(statusBox);

        // NMI claimed by the received seed responses, used by the resolve button
        String[] claimedNmiHolder = {null};
        // Each refresh is posted with runLater, so it reads network state and updates labels on
        // the FX thread whether it was called from the timeline or from a lookup callback.
        Runnable refresh = () -> Platform.runLater(() -> {
            // Once the network is held, the whole screen is rebuilt through showNetworkConfig,
            // which now takes the configure mode; the return skips the label updates for this
            // stale view.
            if (cx.getNetwork(networkId) != null) {
                CXNexusApp.showNetworkConfig(networkId);
                return;
            }
            // The map holds seed responses keyed by responder, so size() counts distinct
            // responders for this network ID.
            ConcurrentHashMap<String, ConnectX.SeedResponseData> peerResponses =
                    cx.seedConsensusMap.get(networkId);
            // A missing map and an empty map both fall through to the waiting message below.
            if (peerResponses != null && !peerResponses.isEmpty()) {
                lblSeedStatus.setText("Received " + peerResponses.size() + " seed response(s), none verified yet.");
                String claimedNmi = null;
                // The first response that carries a matching netID with a non-null NMI wins. The
                // unlabelled inner break plus this outer check stop both loops as soon as one
                // is found.
                for (ConnectX.SeedResponseData r : peerResponses.values()) {
                    if (r.dynamicSeed != null && r.dynamicSeed.networks != null) {
                        for (CXNetwork n : r.dynamicSeed.networks) {
                            if (n.configuration != null && networkId.equals(n.configuration.netID)
                                    && n.networkDictionary != null && n.networkDictionary.nmi != null) {
                                claimedNmi = n.networkDictionary.nmi;
                                break;
                            }
                        }
                        if (claimedNmi != null)
                            break;
                    }
                }
                claimedNmiHolder[0] = claimedNmi;
                if (claimedNmi == null) {
                    lblNmiStatus.setText("Claimed NMI not yet identifiable from the response(s) received.");
                    btnResolveNow.setVisible(false);
                    btnResolveNow.setManaged(false);
                    return;
                }
                // Only the first 8 characters are shown when there are that many: "abcdefghij"
                // becomes "abcdefgh…", while "abc" stays "abc…".
                String shortNmi = claimedNmi.length() >= 8 ? claimedNmi.substring(0, 8) : claimedNmi;
                // Each link of the chain is null-checked, so a mesh or directory that is not yet
                // set up counts as no lookup pending.
                boolean lookupPending = cx.nodeMesh != null && cx.nodeMesh.peerDirectory != null
                        && cx.nodeMesh.peerDirectory.pendingPeerLookups != null
                        && cx.nodeMesh.peerDirectory.pendingPeerLookups.containsKey(claimedNmi);
                lblNmiStatus.setText("Claimed NMI: " + shortNmi + "…  "
                        + (lookupPending ? "(resolution in progress)" : "(not yet looked up)"));
                // The button is offered only when no lookup for the claimed NMI is already in
                // progress; visibility and managed state are switched together so a hidden button
                // takes no space.
                btnResolveNow.setVisible(!lookupPending);
                btnResolveNow.setManaged(!lookupPending);
                return;
            }
            // Reached when no seed response has arrived, which clears the NMI line and the button
            // left over from an earlier refresh.
            lblSeedStatus.setText("Waiting for a SEED_RESPONSE from EPOCH or a peer…");
            lblNmiStatus.setText("");
            btnResolveNow.setVisible(false);
            btnResolveNow.setManaged(false);
        });

        btnResolveNow.setOnAction(e -> {
            // The button acts on whatever NMI the latest refresh found; if none has been found
            // since the button was last shown, the click does nothing.
            String target = claimedNmiHolder[0];
            if (target == null)
                return;
            // The button stays disabled until the lookup callback reports back, which prevents
            // duplicate lookup requests for the same NMI.
            btnResolveNow.setDisable(true);
            cx.requestPeerLookupAsync(target, false, new IOJob() {
                public void doAfter(boolean success) {
                    // The callback posts its work with runLater, so the button and labels are only
                    // touched on the FX thread whichever thread calls doAfter.
                    Platform.runLater(() -> {
                        btnResolveNow.setDisable(false);
                        refresh.run();
                    });
                }
            });
        });

        // The first refresh runs at build, so the status shows without waiting for the first
        // two-second tick.
        refresh.run();
        // Poll every 2 seconds until the tab's scene leaves the window
        Timeline poll = new Timeline(new KeyFrame(Duration.seconds(2), e -> refresh.run()));
        poll.setCycleCount(Timeline.INDEFINITE);
        // Replacing the stage's scene, for example when refresh switches to the full view, leaves
        // this box in its old scene, whose window becomes null; that stops the timeline. Without
        // this, the INDEFINITE poll would keep the old closures alive and keep running.
        box.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null)
                newScene.windowProperty().addListener((o, oldWindow, newWindow) -> {
                    if (newWindow == null)
                        poll.stop();
                });
        });
        poll.play();
        return box;
    }

    // ── Permissions tab ───────────────────────────────────────────────────────
    /**
     * Table columns: Node CXID | Permission | Weight | Granted
     * Permission types: AddAccount, NetworkUpload, UploadGlobalResource, Record-1..3
     */
    private static VBox buildPermissionsTab(ConnectX cx, CXNetwork net) {
        // Lists the network's permission entries in a read-only table and offers a form that
        // appends or removes rows. Those edits change only the table's list; the network's
        // permission set is not modified here.
        VBox root = new VBox(16);
        root.setPadding(new Insets(24, 32, 24, 32));
        root.setStyle("-fx-background-color: #0b0920;");

        root.getChildren().add(sectionTitle("Network Permissions"));
        Label hint = new Label(
                "Each entry grants a named permission to a node identified by its CXID. " +
                        "Weight 100 = NMI authority. Joining nodes receive weight 10 by default.\n" +
                        "Permission names: AddAccount · NetworkUpload · UploadGlobalResource · Record-1 · Record-2 · Record-3");
        hint.setStyle("-fx-text-fill: #5e5880; -fx-font-size: 11px;");
        hint.setWrapText(true);
        root.getChildren().add(hint);

        // The table is not editable in place; rows change only through the Add and Remove buttons
        // below.
        TableView<PermRow> table = new TableView<>();
        table.getStyleClass().add("table-view");
        VBox.setVgrow(table, Priority.ALWAYS);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setEditable(false);

        // Each property name must match a PermRow getter (nodeId → getNodeId), because
        // PropertyValueFactory finds the value by that name.
        TableColumn<PermRow, String> colNode = col("Node CXID", "nodeId");
        TableColumn<PermRow, String> colPerm = col("Permission", "permission");
        TableColumn<PermRow, String> colWeight = col("Weight", "weight");
        TableColumn<PermRow, String> colGrant = col("Granted", "granted");
        colNode.setPrefWidth(280);
        colWeight.setMaxWidth(80);
        colGrant.setMaxWidth(80);
        table.getColumns().addAll(colNode, colPerm, colWeight, colGrant);

        ObservableList<PermRow> rows = FXCollections.observableArrayList();
        table.setItems(rows);

        // Populate from live network data
        populatePermissions(net, rows);

        // Add-entry form
        VBox addForm = new VBox(10);
        addForm.setPadding(new Insets(16, 20, 16, 20));
        addForm.setStyle("-fx-background-color: #0e0c26; -fx-background-radius: 12;" +
                "-fx-border-color: rgba(100,60,200,0.3); -fx-border-radius: 12; -fx-border-width: 1;");

        Label addTitle = new Label("Add Permission Entry");
        addTitle.setStyle("-fx-text-fill: #9e98c8; -fx-font-size: 12px; -fx-font-weight: bold;");

        TextField tfNode = styledField("", "Node CXID");
        // The choices are the same six names listed in the hint; the user cannot type a free-form
        // permission.
        ComboBox<String> cbPerm = new ComboBox<>(FXCollections.observableArrayList(
                "AddAccount", "NetworkUpload", "UploadGlobalResource", "Record-1", "Record-2", "Record-3"));
        cbPerm.setPromptText("Select permission");
        cbPerm.setMaxWidth(Double.MAX_VALUE);
        cbPerm.getStyleClass().add("combo-box-base");
        TextField tfWeight = styledField("10", "Weight (1-100)");
        tfWeight.setPrefWidth(100);
        tfWeight.setMaxWidth(100);
        CheckBox cbGranted = new CheckBox("Granted");
        cbGranted.setSelected(true);
        cbGranted.setStyle("-fx-text-fill: #c0b8f0;");

        Label lblStatus = new Label();
        lblStatus.setStyle("-fx-font-size: 11px;");

        Button btnAdd = new Button("Add Entry");
        btnAdd.getStyleClass().add("btn-cyan");
        btnAdd.setOnAction(e -> {
            String nodeId = tfNode.getText().trim();
            String perm = cbPerm.getValue();
            if (nodeId.isEmpty() || perm == null) {
                setStatus(lblStatus, "Node CXID and permission are required.", "err");
                return;
            }
            // A weight that does not parse keeps the default: "abc" or an empty field gives 10.
            int weight = 10;
            try {
                weight = Integer.parseInt(tfWeight.getText().trim());
            } catch (Exception ex) {
            }
            boolean granted = cbGranted.isSelected();
            // Granted is stored as "YES" or "NO", the same text populatePermissions uses, so added
            // and loaded rows look alike.
            rows.add(new PermRow(nodeId, perm, String.valueOf(weight), granted ? "YES" : "NO"));
            setStatus(lblStatus, "Entry added (not yet persisted to network).", "ok");
            // Only the node field is cleared, so the chosen permission, weight and granted flag
            // carry over to the next entry.
            tfNode.clear();
        });

        Button btnRemove = new Button("Remove Selected");
        btnRemove.getStyleClass().add("btn-danger");
        btnRemove.setOnAction(e -> {
            // With nothing selected the click does nothing.
            PermRow sel = table.getSelectionModel().getSelectedItem();
            if (sel != null)
                rows.remove(sel);
        });

        HBox permActions = new HBox(10, cbPerm, tfWeight, cbGranted);
        permActions.setAlignment(Pos.CENTER_LEFT);
        addForm.getChildren().addAll(addTitle, tfNode, permActions, lblStatus, btnAdd);

        HBox topActions = new HBox(10, btnRemove);
        topActions.setAlignment(Pos.CENTER_RIGHT);

        root.getChildren().addAll(topActions, table, addForm);
        return root;
    }

    // ── Backend Set tab ───────────────────────────────────────────────────────
    private static VBox buildBackendTab(ConnectX cx, CXNetwork net) {
        // Shows the network's backend set as a list. The add, remove and "Add My Node" actions
        // update both the list and the network's backendSet when that set exists.
        VBox root = new VBox(16);
        root.setPadding(new Insets(24, 32, 24, 32));
        root.setStyle("-fx-background-color: #0b0920;");

        root.getChildren().add(sectionTitle("Backend Infrastructure Nodes"));
        Label hint = new Label(
                "Backend nodes receive priority routing for CXN-scoped messages. " +
                        "Only trusted infrastructure (auth servers, relay nodes, etc.) should be listed here. " +
                        "Regular peers are NOT added to the backend set.");
        hint.setStyle("-fx-text-fill: #5e5880; -fx-font-size: 11px;");
        hint.setWrapText(true);
        root.getChildren().add(hint);

        ObservableList<String> backends = FXCollections.observableArrayList();
        // The list starts as a copy of the set; afterwards the handlers below keep the two in step
        // by changing both.
        if (net != null && net.configuration != null && net.configuration.backendSet != null)
            backends.addAll(net.configuration.backendSet);

        ListView<String> listView = new ListView<>(backends);
        listView.setPrefHeight(260);
        listView.setStyle("-fx-background-color: #0d0b24; -fx-border-color: rgba(100,60,200,0.3);" +
                "-fx-border-radius: 10; -fx-background-radius: 10;");
        // Cells are reused as the list scrolls, so an empty cell must clear its text or it would
        // keep showing an earlier ID.
        listView.setCellFactory(list -> new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    return;
                }
                setText(item);
                setStyle("-fx-text-fill: #a0f4ff; -fx-font-family: 'Consolas','Courier New',monospace; -fx-font-size: 12px;");
            }
        });
        VBox.setVgrow(listView, Priority.ALWAYS);

        // Add backend
        VBox addForm = new VBox(10);
        addForm.setPadding(new Insets(16, 20, 16, 20));
        addForm.setStyle("-fx-background-color: #0e0c26; -fx-background-radius: 12;" +
                "-fx-border-color: rgba(100,60,200,0.3); -fx-border-radius: 12; -fx-border-width: 1;");

        Label addTitle = new Label("Add Backend Node");
        addTitle.setStyle("-fx-text-fill: #9e98c8; -fx-font-size: 12px; -fx-font-weight: bold;");
        TextField tfCxid = styledField("", "Node CXID  (UUID format)");

        Label lblStatus = new Label();
        lblStatus.setStyle("-fx-font-size: 11px;");

        Button btnAdd = new Button("Add Backend");
        btnAdd.getStyleClass().add("btn-cyan");
        btnAdd.setOnAction(e -> {
            String id = tfCxid.getText().trim();
            if (id.isEmpty()) {
                setStatus(lblStatus, "Enter a CXID.", "err");
                return;
            }
            // Duplicates are checked against the displayed list, which mirrors the set whenever
            // the set exists.
            if (backends.contains(id)) {
                setStatus(lblStatus, "Already in backend set.", "warn");
                return;
            }
            backends.add(id);
            // With no network, configuration or backendSet, only the on-screen list changes.
            if (net != null && net.configuration != null && net.configuration.backendSet != null)
                net.configuration.backendSet.add(id);
            setStatus(lblStatus, "Backend added.", "ok");
            tfCxid.clear();
        });

        Button btnRemove = new Button("Remove Selected");
        btnRemove.getStyleClass().add("btn-danger");
        btnRemove.setOnAction(e -> {
            String sel = listView.getSelectionModel().getSelectedItem();
            if (sel == null)
                return;
            backends.remove(sel);
            // Removal follows the same rule as adding: the list always changes, and the set
            // changes only when present.
            if (net != null && net.configuration != null && net.configuration.backendSet != null)
                net.configuration.backendSet.remove(sel);
        });

        // Add own node shortcut
        Button btnAddSelf = new Button("Add My Node");
        btnAddSelf.getStyleClass().add("btn-secondary");
        // When the own ID is unknown or already listed, nothing happens and no status message is
        // shown.
        btnAddSelf.setOnAction(e -> {
            String ownId = cx.getOwnID();
            if (ownId != null && !backends.contains(ownId)) {
                backends.add(ownId);
                if (net != null && net.configuration != null && net.configuration.backendSet != null)
                    net.configuration.backendSet.add(ownId);
                setStatus(lblStatus, "Own node added to backend set.", "ok");
            }
        });

        addForm.getChildren().addAll(addTitle, tfCxid, lblStatus, btnAdd);
        HBox actions = new HBox(10, btnRemove, btnAddSelf);
        root.getChildren().addAll(listView, actions, addForm);
        return root;
    }

    // ── populate permissions from live network data ───────────────────────────
    private static void populatePermissions(CXNetwork net, ObservableList<PermRow> rows) {
        // Turns the nested permission map into one table row per node and permission. Any null
        // level returns or skips without error, and rows appear in the maps' iteration order.
        if (net == null || net.networkPermissions == null || net.networkPermissions.permissionSet == null)
            return;
        // permissionSet: node CXID -> permission name -> entry
        net.networkPermissions.permissionSet.forEach((nodeId, perms) -> {
            if (perms == null)
                return;
            perms.forEach((permName, entry) -> {
                // Null entries are skipped, so a node whose entries are all null adds no rows.
                if (entry == null)
                    return;
                rows.add(new PermRow(nodeId, permName,
                        String.valueOf(entry.getWeight()),
                        entry.getAllow() ? "YES" : "NO"));
            });
        });
    }

    // ── helpers ───────────────────────────────────────────────────────────────
    private static Label sectionTitle(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: #00c2e0; -fx-font-size: 13px; -fx-font-weight: bold;");
        return l;
    }

    private static TextField styledField(String value, String prompt) {
        TextField tf = new TextField(value);
        tf.setPromptText(prompt);
        tf.getStyleClass().add("text-field");
        return tf;
    }

    private static VBox labeledField(String label, TextField tf) {
        VBox box = new VBox(6);
        Label l = new Label(label);
        l.getStyleClass().add("label-section");
        box.getChildren().addAll(l, tf);
        return box;
    }

    /**
     * A generic column whose values come from the named bean property of each row item, read
     * through the row's getter.
     */
    private static <T> TableColumn<T, String> col(String header, String property) {
        TableColumn<T, String> c = new TableColumn<>(header);
        c.setCellValueFactory(new PropertyValueFactory<>(property));
        return c;
    }

    /**
     * Always posts to the FX thread, so it can be called from the save task as well as from
     * handlers. The three status classes are removed first so only one applies; type "err" adds
     * "label-status-err".
     */
    private static void setStatus(Label l, String msg, String type) {
        Platform.runLater(() -> {
            l.setText(msg);
            l.getStyleClass().removeAll("label-status-ok", "label-status-warn", "label-status-err");
            l.getStyleClass().add("label-status-" + type);
        });
    }

    // ── row model ─────────────────────────────────────────────────────────────
    public static class PermRow {
        /**
         * The row holds plain strings, so weight is text ("10"), and granted is "YES" or "NO",
         * ready for display without conversion.
         */
        private final String nodeId;
        private final String permission;
        private final String weight;
        private final String granted;

        /**
         * Arguments are taken in column order: node ID, permission, weight, granted.
         */
        public PermRow(String n, String p, String w, String g) {
            nodeId = n;
            permission = p;
            weight = w;
            granted = g;
        }

        /**
         * This getter and the three below are what the columns' PropertyValueFactory reads;
         * renaming any of them blanks its column.
         */
        public String getNodeId() {
            return nodeId;
        }

        public String getPermission() {
            return permission;
        }

        public String getWeight() {
            return weight;
        }

        public String getGranted() {
            return granted;
        }
    }
}
