/*
 * Builds a title bar for a borderless window: a faint label, a spacer that takes up the spare
 * width, and minimize and close buttons in an HBox that moves the stage when dragged. bar()
 * assembles the row, gets each button from btn(), and then calls attachDrag on the whole bar. The
 * drag offset lives in static fields that every attached node shares, so each drag relies on the
 * press handler having run first.
 */
package us.daldatro.scene;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

/**
 * Custom title bar: a draggable HBox with minimize and close buttons.
 */
public class WindowChrome {
    /**
     * Gap between the pointer and the stage's top-left corner, recorded on press and reused on
     * every drag event.
     */
    private static double dragOffsetX, dragOffsetY;

    public static void attachDrag(Node node, Stage stage) {
        node.setOnMousePressed(e -> {
            // A press that lands on a button records no offset, so clicking a button does not set
            // a new grab point.
            if (isButton(e.getTarget())) return;
            // For example, a press at screen x 500 with the stage at x 300 stores 200; dragging to
            // 620 then puts the stage at 420, which keeps the grabbed spot under the cursor.
            dragOffsetX = e.getScreenX() - stage.getX();
            dragOffsetY = e.getScreenY() - stage.getY();
        });
        node.setOnMouseDragged(e -> {
            stage.setX(e.getScreenX() - dragOffsetX);
            stage.setY(e.getScreenY() - dragOffsetY);
        });
    }

    private static boolean isButton(Object target) {
        Node n = target instanceof Node ? (Node) target : null;
        // Walks up from the target through its parents, so a press on a button's inner text node
        // still counts as a press on the button.
        while (n != null) { if (n instanceof Button) return true; n = n.getParent(); }
        return false;
    }

    public static HBox bar(Stage stage) {
        Label title = new Label("CXNexus");
        title.setStyle("-fx-text-fill: rgba(180,160,255,0.35); -fx-font-size: 10px;");

        Region spacer = new Region();
        spacer.setStyle("-fx-background-color: transparent;");
        // Picks by its bounds despite the transparent background, so a press on the empty stretch
        // reaches the bar's drag handlers.
        spacer.setPickOnBounds(true);
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button btnMin   = btn("_",  false, stage);
        Button btnClose = btn("x", true,  stage);

        HBox bar = new HBox(4, title, spacer, btnMin, btnClose);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(7, 10, 7, 14));
        bar.setStyle("-fx-background-color: rgba(0,0,0,0.45);");
        bar.setMaxWidth(Double.MAX_VALUE);
        bar.setPickOnBounds(true);
        // Drawn and picked above the content below it, whose card shadows reach up over the bar.
        bar.setViewOrder(-1);
        attachDrag(bar, stage);
        return bar;
    }

    private static Button btn(String symbol, boolean close, Stage stage) {
        String base  = close ? "-fx-background-color: rgba(180,30,30,0.5);"
                             : "-fx-background-color: rgba(80,50,160,0.4);";
        String hover = close ? "-fx-background-color: rgba(220,40,40,0.9);"
                             : "-fx-background-color: rgba(100,70,200,0.7);";
        String common = "-fx-text-fill: rgba(255,255,255,0.8); -fx-font-size: 10px;" +
                        "-fx-background-radius: 3; -fx-padding: 1 7; -fx-cursor: hand;";
        Button b = new Button(symbol);
        b.setStyle(base + common);
        // Hover swaps only the background colour; the common part is appended again each time, so
        // the text, radius and padding stay the same.
        b.setOnMouseEntered(e -> b.setStyle(hover + common));
        b.setOnMouseExited (e -> b.setStyle(base  + common));
        // Close ends the whole JVM with exit code 0, while minimize only iconifies the given
        // stage.
        if (close)  b.setOnAction(e -> System.exit(0));
        else        b.setOnAction(e -> stage.setIconified(true));
        return b;
    }
}
