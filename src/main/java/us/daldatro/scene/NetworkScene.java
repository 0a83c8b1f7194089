/*
 * Builds a JavaFX setup scene with two mutually exclusive choices, joining an existing network or
 * creating a new one, and each choice reveals its own form in a shared detail area. Joining can
 * copy a chosen .cxn file under the session root directory, then asks the node to join and tracks
 * the id. It then swaps the stage to a loading scene that polls every 500 ms until the node knows
 * the network, and only then opens the dashboard. Creating builds the network, sets whitelist
 * mode, submits it to EPOCH only when a key is given, then opens network configuration. Slow work
 * runs in Task threads, and every UI change is posted back to the FX thread.
 */
package us.daldatro.scene;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import us.daldatro.CXNexusApp;
import us.daldatro.cxnet.ConnectX;
import us.daldatro.cxnet.network.CXNetwork;
import us.daldatro.session.AppSession;

/**
 * Network setup scene: connect to an existing ConnectX network or create a new one.
 * After connecting, a loading screen polls until the network is known and then
 * navigates to the dashboard.
 */
public class NetworkScene {

    /**
     * Passes a null prefill, so the connect field falls back to "CXNET" and neither option starts
     * selected.
     */
    public static Scene build(Stage owner) {
        return build(owner, null);
    }

    /**
     * Builds the whole node tree and returns a 900x680 scene. The toggle listener must be attached
     * before the prefill preselects Connect, otherwise the connect panel would stay hidden.
     */
    public static Scene build(Stage owner, String prefillNetworkId) {
        StackPane root = new StackPane();
        root.setStyle("-fx-background-color: #0b0920;");

        // Background orb
        Region glow = new Region();
        // Capping the max size keeps the glow at 700x700 instead of being stretched by the
        // StackPane. A radius of 350, half of 700, makes the region a circle.
        glow.setPrefSize(700, 700); glow.setMaxSize(700, 700);
        glow.setStyle("-fx-background-color: radial-gradient(center 50% 50%, radius 50%, " +
                        "rgba(70,20,180,0.15), transparent); -fx-background-radius: 350;");

        VBox outerCard = new VBox(0);
        // Capping the width keeps the card at 560 px, so the root StackPane centers it instead of
        // stretching it across the window.
        outerCard.setPrefWidth(560); outerCard.setMaxWidth(560);
        outerCard.setStyle(
                "-fx-background-color: rgba(14,10,36,0.97); " +
                        "-fx-background-radius: 26;" +
                        "-fx-border-color: rgba(120,70,220,0.4); " +
                        "-fx-border-radius: 26;" +
                        "-fx-effect: dropshadow(gaussian, rgba(80,20,200,0.5), 40, 0, 0, 8);");

        // Header
        HBox header = new HBox(14);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(22, 28, 18, 28));
        header.setStyle("-fx-background-color: linear-gradient(to right, rgba(0,194,224,0.1), rgba(100,30,200,0.1));" +
                "-fx-background-radius: 26 26 0 0;");

        javafx.scene.image.ImageView icon = SetupScene.loadIcon("/CXNet G/X.png", 36);
        Label title = new Label("Select Network Setup Type");
        title.setStyle("-fx-text-fill: #f0eeff; -fx-font-size: 17px; -fx-font-weight: bold;");
        Region spacer = new Region(); HBox.setHgrow(spacer, Priority.ALWAYS);
        Button btnSkip = new Button("Skip  →");
        btnSkip.getStyleClass().add("btn-ghost");
        // Skipping goes straight to the dashboard with no network chosen or joined.
        btnSkip.setOnAction(e -> CXNexusApp.showDashboard());
        header.getChildren().addAll(icon, title, spacer, btnSkip);

        // Option rows + detail panels
        VBox options = new VBox(0);
        options.setPadding(new Insets(8, 0, 0, 0));

        StackPane detailArea = new StackPane();
        detailArea.setPadding(new Insets(0, 28, 24, 28));

        // The owner stage is needed so the file chooser dialogs open over this window.
        VBox connectPanel = buildConnectPanel(owner, detailArea, prefillNetworkId);
        VBox createPanel  = buildCreatePanel();

        // Both panels start hidden and unmanaged, so neither takes layout space until an option is
        // chosen.
        connectPanel.setVisible(false); connectPanel.setManaged(false);
        createPanel .setVisible(false); createPanel.setManaged(false);
        detailArea.getChildren().addAll(connectPanel, createPanel);

        // Sharing one ToggleGroup lets only one option be selected at a time. By itself, though, a
        // group still lets a click on the selected button clear the selection, which the handlers
        // below prevent.
        ToggleGroup tg = new ToggleGroup();
        ToggleButton optConnect = optionRow("/CXNet G/Web Ellipse 1024.png",
                "Connect to a ConnectX network.", "Requires valid CXN file*", tg);
        ToggleButton optCreate  = optionRow("/CXNet G/X.png",
                "Create a new ConnectX base network.",
                "Requires basic knowledge of PGP and server architecture.", tg);

        options.getChildren().addAll(optConnect, rowSep(), optCreate, rowSep());

        // Lock one option at a time
        optConnect.setOnMouseClicked(e -> { if (!optConnect.isSelected()) optConnect.setSelected(true); });
        // Clicking an already selected toggle would clear it, so this click handler selects it
        // again and one option always stays chosen.
        optCreate .setOnMouseClicked(e -> { if (!optCreate.isSelected())  optCreate.setSelected(true); });
        tg.selectedToggleProperty().addListener((obs, old, val) -> {
            // A null value means the group lost its selection, so the previous toggle is selected
            // again. That re-fires this listener with the old toggle, which shows the same panel,
            // and the early return avoids hiding everything in between.
            if (val == null) { if (old != null) old.setSelected(true); return; }
            // Both panels are hidden first, so exactly one is visible after a switch.
            connectPanel.setVisible(false); connectPanel.setManaged(false);
            createPanel .setVisible(false); createPanel .setManaged(false);
            if (val == optConnect) { connectPanel.setVisible(true); connectPanel.setManaged(true); }
            if (val == optCreate ) { createPanel .setVisible(true); createPanel .setManaged(true); }
        });

        // If prefill provided (e.g. CXNET), pre-select connect
        if (prefillNetworkId != null && !prefillNetworkId.isBlank()) {
            // Preselecting Connect here fires the listener above, which reveals the connect panel.
            // A null or blank prefill leaves both panels hidden until the user picks one.
            optConnect.setSelected(true);
        }

        // Footer
        Label footer = new Label("Copyright 2022 Sample Author. All Rights Reserved.");
        footer.setStyle("-fx-text-fill: #2c2850; -fx-font-size: 10px;");
        VBox footerBox = new VBox(footer);
        footerBox.setAlignment(Pos.CENTER);
        footerBox.setPadding(new Insets(0, 0, 16, 0));

        outerCard.getChildren().addAll(header, options, detailArea, new Separator(), footerBox);
        root.getChildren().addAll(glow, outerCard);
        StackPane.setAlignment(outerCard, Pos.CENTER);
        // Letting root grow vertically makes it fill all the space below the window chrome bar in
        // the outer VBox.
        VBox.setVgrow(root, Priority.ALWAYS);

        VBox outer = new VBox(WindowChrome.bar(owner), root);
        outer.setStyle("-fx-background-color: #0b0920;");
        return new Scene(outer, 900, 680);
    }

    // --- Connect panel --------------------------------------------------------

    private static VBox buildConnectPanel(Stage owner,
                                          StackPane parent,
                                          String prefillNetworkId) {
        VBox box = new VBox(12);
        box.setPadding(new Insets(16, 0, 0, 0));

        Label heading = new Label("Connect to existing ConnectX Network");
        heading.setStyle("-fx-text-fill: #9e98c8; -fx-font-size: 12px;");

        TextField tfName = cxField("Network ID");
        // An empty or blank prefill falls back to "CXNET", which the Continue handler also treats
        // as a special id.
        tfName.setText(prefillNetworkId != null && !prefillNetworkId.isBlank()
                ? prefillNetworkId : "CXNET");

        Button btnBrowse = new Button("Browse");
        btnBrowse.getStyleClass().add("btn-secondary");
        Button btnUseCxn = new Button("Use .cxn file");
        btnUseCxn.getStyleClass().add("btn-secondary");

        // The single-element array lets both button handlers and the background task share the
        // chosen file, since captured locals must be effectively final. It stays null until a file
        // is picked.
        final java.io.File[] chosen = {null};
        javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
        fc.getExtensionFilters().add(
                new javafx.stage.FileChooser.ExtensionFilter("CXNet Bootstrap (*.cxn)", "*.cxn"));
        btnBrowse.setOnAction(e -> {
            java.io.File f = fc.showOpenDialog(owner);
            // The network id comes from the file name, e.g. "MYNET.cxn" gives "MYNET". replace
            // removes every ".cxn", not just a trailing one. Setting the text also fires the text
            // listener, which refreshes the meta box.
            if (f != null) { chosen[0] = f; tfName.setText(f.getName().replace(".cxn","")); }
        });
        btnUseCxn.setOnAction(e -> {
            java.io.File f = fc.showOpenDialog(owner);
            // Both buttons open the same chooser and behave the same. A cancelled dialog returns
            // null, which leaves the previous choice and the field untouched.
            if (f != null) { chosen[0] = f; tfName.setText(f.getName().replace(".cxn","")); }
        });
        HBox btnRow = new HBox(8, btnBrowse, btnUseCxn);

        VBox metaBox = new VBox(4);
        metaBox.setPadding(new Insets(12, 16, 12, 16));
        metaBox.setStyle("-fx-background-color: rgba(6,4,18,0.9); -fx-background-radius: 10;" +
                "-fx-border-color: rgba(100,60,200,0.3); -fx-border-radius: 10; -fx-border-width: 1;");
        // These dash rows are placeholders. updateMeta rebuilds all seven rows once a lookup runs.
        metaBox.getChildren().addAll(
                metaRow("Network ID","–"), metaRow("Created","–"),
                metaRow("Type","–"), metaRow("Peers","–"),
                metaRow("Private","–"), metaRow("Internal Verification","–"),
                metaRow("External Verification","–"));

        Label lblStatus  = statusLabel();
        Button btnContinue = continueButton("Continue →");
        // A blank or whitespace-only id stops before any work starts. The button stays disabled
        // while the task runs and is re-enabled only on failure, because success moves to the
        // loading scene.
        btnContinue.setOnAction(e -> {
            String netId = tfName.getText().trim();
            if (netId.isEmpty()) { setStatus(lblStatus, "Enter a network ID.", "err"); return; }
            setStatus(lblStatus, "Sending SEED_REQUEST…", "warn");
            btnContinue.setDisable(true);

            // Copying the file and joining run on a background thread so the FX thread stays
            // responsive.
            Task<Void> task = new Task<>() {
                @Override protected Void call() throws Exception {
                    if (chosen[0] != null) {
                        java.io.File dest;
                        // The check is case-sensitive: only exactly "CXNET" goes to the root as
                        // cxnet-bootstrap.cxn. Any other id, e.g. "MYNET", goes to
                        // root/networks/MYNET/seed.cxn.
                        if ("CXNET".equals(netId)) {
                            dest = new java.io.File(AppSession.get().rootDir(), "cxnet-bootstrap.cxn");
                        } else {
                            java.io.File netDir = new java.io.File(new java.io.File(AppSession.get().rootDir(), "networks"), netId);
                            netDir.mkdirs();
                            dest = new java.io.File(netDir, "seed.cxn");
                        }
                        // REPLACE_EXISTING means choosing a file again for the same id overwrites
                        // the earlier seed instead of failing. A copy error throws and ends up in
                        // the failure handler.
                        java.nio.file.Files.copy(chosen[0].toPath(), dest.toPath(),
                                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                    // Tell the node which network we want to join.
                    AppSession.get().cx().joinNetworkFromPeers(netId);
                    // Tracking happens only after the join call returns. If the join throws, the
                    // id is not tracked and the error is shown instead.
                    AppSession.get().trackNetwork(netId);
                    return null;
                }
            };
            // The success handler runs on the FX thread and switches to the loading screen, which
            // waits for the node to actually know the network.
            task.setOnSucceeded(ev -> showNetworkJoining(netId));
            task.setOnFailed(ev -> {
                // The status shows the exception's message. If that message is null, the text
                // reads "Error: null".
                setStatus(lblStatus, "Error: " + task.getException().getMessage(), "err");
                btnContinue.setDisable(false);
            });
            new Thread(task).start();
        });

        // Wire up meta display
        tfName.textProperty().addListener((obs,old,val) -> {
            // Every change, including each keystroke, re-queries the node. Blank text is skipped,
            // so the previous meta values stay visible.
            if (val != null && !val.isBlank()) updateMeta(metaBox, val);
        });
        // Any exception from this first lookup is discarded, so the panel is still built, with the
        // placeholder rows left in place.
        try { updateMeta(metaBox, tfName.getText()); } catch(Exception ignored) {}

        box.getChildren().addAll(heading, tfName, btnRow, metaBox, lblStatus, btnContinue);
        return box;
    }

    // --- Create panel ---------------------------------------------------------

    private static VBox buildCreatePanel() {
        VBox box = new VBox(12);
        box.setPadding(new Insets(16, 0, 0, 0));

        Label heading = new Label("Create a new ConnectX base network");
        heading.setStyle("-fx-text-fill: #9e98c8; -fx-font-size: 12px;");

        Label hint = new Label("You will become the Network Master Identity (NMI). " +
                "Full configuration including permissions and backend set is available after creation.");
        hint.setStyle("-fx-text-fill: #5e5880; -fx-font-size: 11px;");
        hint.setWrapText(true);

        TextField tfNet  = cxField("Network ID  (e.g. MYNET)");
        TextField tfCxik = cxField("CXIK  –  Integration key (optional, from EPOCH)");

        CheckBox cbWL = new CheckBox("Whitelist / Private network");
        cbWL.setStyle("-fx-text-fill: #c0b8f0;");

        Label lblStatus   = statusLabel();
        Button btnCreate  = continueButton("Create Network →");

        // Mirrors the connect flow: validate the trimmed id, show progress, disable the button,
        // then work on a background thread.
        btnCreate.setOnAction(e -> {
            String netId = tfNet.getText().trim();
            if (netId.isEmpty()) { setStatus(lblStatus, "Enter a network ID.", "err"); return; }
            setStatus(lblStatus, "Creating network…", "warn");
            btnCreate.setDisable(true);

            // The key and checkbox state are read here on the FX thread, so the background task
            // uses plain values and never touches the controls.
            String cxik = tfCxik.getText().trim();
            boolean wl  = cbWL.isSelected();

            Task<Void> task = new Task<>() {
                @Override protected Void call() throws Exception {
                    // The network is created first. Whitelist mode is then set on the returned
                    // object's configuration.
                    CXNetwork net = AppSession.get().cx().createNetwork(netId);
                    net.configuration.whitelistMode = wl;
                    // An empty key skips both storing a pending key and submitting to EPOCH, so
                    // the network stays local.
                    if (!cxik.isEmpty()) {
                        net.configuration.pendingCXIK = cxik;
                        AppSession.get().cx().submitNetworkToEpoch(net);
                    }
                    AppSession.get().trackNetwork(netId);
                    return null;
                }
            };
            // This callback already runs on the FX thread, so runLater only defers the switch to
            // network configuration until a later pulse.
            task.setOnSucceeded(ev -> Platform.runLater(() -> CXNexusApp.showNetworkConfig(netId)));
            task.setOnFailed   (ev -> { setStatus(lblStatus, "Error: " + task.getException().getMessage(), "err"); btnCreate.setDisable(false); });
            new Thread(task).start();
        });

        box.getChildren().addAll(heading, hint, tfNet, tfCxik, cbWL, lblStatus, btnCreate);
        return box;
    }

    // --- Meta updater ---------------------------------------------------------

    private static void updateMeta(VBox box, String netId) {
        // Details are looked up only while the session is connected. Otherwise, or when the node
        // does not know the id, net is null and every derived row shows a dash.
        CXNetwork net = AppSession.get().isConnected()
                ? AppSession.get().cx().getNetwork(netId) : null;
        // The rows are computed on the calling thread, and only the node rebuild is posted to the
        // FX thread. Created turns networkCreate milliseconds into MM/dd/yyyy in the default time
        // zone; for example 0 gives 01/01/1970 in UTC. Peers counts the node-wide peer directory,
        // whatever the id is. Private upper-cases the flag, so true shows as TRUE. Both
        // verification rows read VERIFIED whenever net is non-null.
        String[][] rows = {
                {"Network ID",                netId},
                {"Created",
                        net != null && net.networkDictionary != null
                                ? new java.text.SimpleDateFormat("MM/dd/yyyy").format(
                                new java.util.Date(net.networkDictionary.networkCreate)) : "–"},
                {"Type",                      "PEER"},
                {"Peers",
                        net != null && AppSession.get().cx().nodeMesh != null
                                && AppSession.get().cx().nodeMesh.peerDirectory != null
                                ? String.valueOf(AppSession.get().cx().nodeMesh.peerDirectory.hv.size()) : "–"},
                {"Private",
                        net != null && net.configuration != null
                                ? String.valueOf(net.configuration.whitelistMode).toUpperCase() : "–"},
                {"Internal Verification", net != null ? "VERIFIED" : "–"},
                {"External Verification", net != null ? "VERIFIED" : "–"},
        };
        // Clearing and re-adding replaces all the rows at once. Posting the rebuild lets the text
        // listener and the initial call share one path.
        Platform.runLater(() -> {
            box.getChildren().clear();
            for (String[] r : rows) box.getChildren().add(metaRow(r[0], r[1]));
        });
    }

    // --- Loading screen -------------------------------------------------------

    /**
     * Shows a loading screen while joining the network and polls until
     * cx.getNetwork() knows the network, then navigates to the dashboard.
     */
    private static void showNetworkJoining(String netId) {
        // The whole screen is built on the FX thread. cx is captured once, so the poll keeps using
        // that instance.
        Platform.runLater(() -> {
            ConnectX cx = AppSession.get().cx();

            StackPane overlay = new StackPane();
            overlay.setStyle("-fx-background-color: #07050f;");

            VBox card = new VBox(24);
            card.setAlignment(Pos.CENTER);
            card.setPrefWidth(480); card.setMaxWidth(480);
            card.setStyle("-fx-background-color: #0c0922; -fx-background-radius: 26;" +
                    "-fx-border-color: rgba(100,60,200,0.4); -fx-border-radius: 26;" +
                    "-fx-effect: dropshadow(gaussian, rgba(80,20,200,0.6), 40, 0, 0, 0);");
            card.setPadding(new Insets(40, 48, 40, 48));

            Label connecting = new Label("Joining " + netId + "…");
            connecting.setStyle("-fx-text-fill: #c0b8f0; -fx-font-size: 14px;" +
                    "-fx-background-color: rgba(30,20,70,0.7); -fx-background-radius: 10;" +
                    "-fx-padding: 10 22;");

            // Spinning orb
            javafx.scene.image.ImageView orb = SetupScene.loadIcon(
                    "/CXNet G/Web Ellipse 1024.png", 120);
            javafx.animation.RotateTransition rot = new javafx.animation.RotateTransition(
                    Duration.seconds(12), orb);
            // The orb makes one full turn every 12 seconds and loops until the stage leaves this
            // scene.
            rot.setByAngle(360); rot.setCycleCount(javafx.animation.Animation.INDEFINITE);
            rot.play();

            // A progress value of -1 makes the bar indeterminate, since there is no known amount
            // of progress to show.
            ProgressBar pb = new ProgressBar(-1);
            pb.setPrefWidth(340); pb.setStyle("-fx-pref-height: 8;");

            Label hint = new Label("Waiting for seed from EPOCH or a known peer…");
            hint.setStyle("-fx-text-fill: #5e5880; -fx-font-size: 11px;");

            // Skip button appears after 20 s in case user wants to bail
            Button btnSkip = new Button("Peer unreachable — Skip →");
            btnSkip.getStyleClass().add("btn-ghost");
            // Hidden and unmanaged, the skip button takes no space until the poll reveals it.
            btnSkip.setVisible(false); btnSkip.setManaged(false);

            card.getChildren().addAll(connecting, orb, pb, hint, btnSkip);
            overlay.getChildren().add(card);

            // This new 960x860 scene replaces the stage's scene and does not carry over
            // stylesheets, so the app stylesheet is added here. If the resource is missing,
            // getResource returns null and the resulting exception is swallowed, so the scene
            // appears unstyled.
            Scene loadingScene = new Scene(overlay, 960, 860);
            try {
                String css = NetworkScene.class.getResource("/us/daldatro/nexus.css").toExternalForm();
                loadingScene.getStylesheets().add(css);
            } catch (Exception ignored) {}
            CXNexusApp.stage().setScene(loadingScene);

            // Poll: navigate once ConnectX knows this network
            final boolean[] navigated = {false};
            // The tick count is derived from the 500 ms period: 40 ticks times 500 ms is the 20
            // second threshold for showing skip.
            final int[] ticks = {0}; // 500ms ticks
            Timeline poll = new Timeline();
            poll.getKeyFrames().add(new KeyFrame(Duration.millis(500), ev -> {
                ticks[0]++;
                // If cx was null, this check never passes, and only the skip button can leave the
                // screen.
                if (cx != null && cx.getNetwork(netId) != null && !navigated[0]) {
                    navigated[0] = true;
                    // The poll stops before navigating, so no further ticks run against a scene
                    // that is no longer shown.
                    poll.stop();
                    CXNexusApp.showDashboard();
                }
                // Reveal manual-skip after 20 s
                if (ticks[0] >= 40 && !btnSkip.isVisible()) {
                    // The visibility check means the button is revealed once, on the 40th tick,
                    // and later ticks leave it alone.
                    btnSkip.setVisible(true);
                    btnSkip.setManaged(true);
                }
            }));
            // With an indefinite cycle count, the single 500 ms key frame fires once per cycle
            // until it is stopped.
            poll.setCycleCount(Timeline.INDEFINITE);
            poll.play();

            btnSkip.setOnAction(e -> {
                // If the poll already navigated, a late click does nothing instead of opening the
                // dashboard a second time.
                if (navigated[0]) return;
                navigated[0] = true;
                poll.stop();
                CXNexusApp.showDashboard();
            });
        });
    }

    // --- UI helpers -----------------------------------------------------------

    private static ToggleButton optionRow(String iconPath, String title, String desc, ToggleGroup tg) {
        HBox content = new HBox(16);
        content.setAlignment(Pos.CENTER_LEFT);
        content.setPadding(new Insets(18, 28, 18, 28));

        javafx.scene.image.ImageView iv = SetupScene.loadIcon(iconPath, 40);
        // The fit size is set explicitly to 40x40, so both option icons render at the same size.
        iv.setFitWidth(40); iv.setFitHeight(40);

        VBox text = new VBox(4);
        text.setAlignment(Pos.CENTER_LEFT);
        Label t = new Label(title);
        t.setStyle("-fx-text-fill: #ddd8ff; -fx-font-size: 13px; -fx-font-weight: bold;");
        Label d = new Label(desc);
        d.setStyle("-fx-text-fill: #5e5880; -fx-font-size: 11px;");
        d.setWrapText(true); d.setMaxWidth(380);
        text.getChildren().addAll(t, d);
        HBox.setHgrow(text, Priority.ALWAYS);
        content.getChildren().addAll(iv, text);

        ToggleButton btn = new ToggleButton();
        btn.setGraphic(content);
        btn.setToggleGroup(tg);
        // An unbounded max width lets the toggle stretch across the full options column, so the
        // whole row is clickable.
        btn.setMaxWidth(Double.MAX_VALUE);
        // This starting style matches the unselected case of the listener below, which only swaps
        // in a faint background tint while the row is selected.
        btn.setStyle("-fx-background-color: transparent; -fx-border-color: transparent; " +
                "-fx-cursor: hand; -fx-padding: 0;");
        // Style on selection
        btn.selectedProperty().addListener((obs, old, sel) ->
                btn.setStyle(sel
                        ? "-fx-background-color: rgba(0,194,224,0.07); -fx-border-color: transparent;" +
                        "-fx-cursor: hand; -fx-padding: 0;"
                        : "-fx-background-color: transparent; -fx-border-color: transparent;" +
                        "-fx-cursor: hand; -fx-padding: 0;"));
        return btn;
    }

    private static Region rowSep() {
        Region r = new Region();
        // A 1 px region tinted by its background acts as a thin divider between the option rows.
        r.setPrefHeight(1);
        r.setStyle("-fx-background-color: rgba(100,60,200,0.2);");
        return r;
    }

    private static HBox metaRow(String key, String value) {
        // The fixed minimum key width lines the values up in one column across all meta rows.
        Label k = new Label(key); k.getStyleClass().add("meta-key");   k.setMinWidth(170);
        Label v = new Label(value); v.getStyleClass().add("meta-value");
        HBox row = new HBox(k, v);
        row.setPadding(new Insets(3, 0, 3, 0));
        return row;
    }

    private static TextField cxField(String prompt) {
        TextField tf = new TextField();
        tf.setPromptText(prompt);
        tf.getStyleClass().add("text-field");
        tf.setMaxWidth(Double.MAX_VALUE);
        return tf;
    }

    private static Label statusLabel() {
        Label l = new Label(); l.setWrapText(true);
        l.setStyle("-fx-font-size: 11px;"); return l;
    }

    private static Button continueButton(String text) {
        Button b = new Button(text);
        b.getStyleClass().add("btn-primary"); b.setMaxWidth(Double.MAX_VALUE);
        return b;
    }

    private static void setStatus(Label l, String msg, String type) {
        // Because the change is posted to the FX thread, both the click handlers and the task
        // failure callbacks can call this. The three known status classes are removed before one
        // is added, so a label carries exactly one, e.g. type "err" gives "label-status-err".
        Platform.runLater(() -> {
            l.setText(msg);
            l.getStyleClass().removeAll("label-status-ok","label-status-warn","label-status-err");
            l.getStyleClass().add("label-status-" + type);
        });
    }
}
