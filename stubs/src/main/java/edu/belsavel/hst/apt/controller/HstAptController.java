package edu.belsavel.hst.apt.controller;

import edu.belsavel.tina.controller.AbstractTinaController;
import edu.belsavel.tina.controller.AbstractTinaToolController;
import edu.belsavel.tina.controller.ToolOrderHint;
import edu.belsavel.tina.model.TinaDocument;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Stand-in for the application controller of the HST proposal editor (not available here). With a
 * display it shows a window: a tab for each tool with a view (picking one activates that tool), a
 * button for each tool without one (run on a thread of its own), the Tools menu with the tools'
 * accelerators, each tool's own menu, and the status line. Headless, the tools are loaded and run
 * the same, with no window.
 */
public class HstAptController extends AbstractTinaController {

    private final List<AbstractTinaToolController> fTabTools = new ArrayList<>();
    private JFrame fFrame;
    private JTabbedPane fTabs;
    private JToolBar fToolBar;
    private JMenu fToolsMenu;
    private JLabel fStatus;

    public HstAptController() {
        if (!GraphicsEnvironment.isHeadless()) {
            fTabs = new JTabbedPane();
            fTabs.addChangeListener(e -> {
                if (fTabs.getSelectedIndex() >= 0) {
                    activateTool(fTabTools.get(fTabs.getSelectedIndex()));
                }
            });
            fToolBar = new JToolBar();
            fToolsMenu = new JMenu("Tools");
            fStatus = new JLabel(" ");
            fFrame = new JFrame("APT " + getApplicationVersion());
            fFrame.setJMenuBar(new JMenuBar());
            fFrame.getJMenuBar().add(fToolsMenu);
            fFrame.add(fToolBar, BorderLayout.NORTH);
            fFrame.add(fTabs, BorderLayout.CENTER);
            fFrame.add(fStatus, BorderLayout.SOUTH);
            fFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            fFrame.setSize(900, 650);
        }
    }

    @Override
    public String getApplicationVersion() {
        return "stand-in host 1.0";
    }

    @Override
    public List<String> getDocumentTypes() {
        return Arrays.asList("apt");
    }

    @Override
    public void addTool(AbstractTinaToolController iTool) {
        super.addTool(iTool);
        if (fFrame == null || !fTools.contains(iTool)) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            JComponent lView = iTool.getNewView(fTools.size());
            JMenuItem lItem = new JMenuItem(iTool.getToolName(), iTool.getToolIcon());
            lItem.setAccelerator(iTool.getPreferredAccelerator());
            if (lView == null) {
                JButton lButton = new JButton(iTool.getToolShortName(), iTool.getToolIcon());
                lButton.setToolTipText(iTool.getToolTipText());
                lButton.addActionListener(e -> new Thread(() -> activateTool(iTool)).start());
                lItem.addActionListener(e -> new Thread(() -> activateTool(iTool)).start());
                fToolBar.add(lButton);
            } else {
                int lIndex = 0;
                while (lIndex < fTabTools.size() && orderOf(fTabTools.get(lIndex)) <= orderOf(iTool)) {
                    lIndex++;
                }
                fTabTools.add(lIndex, iTool);
                fTabs.insertTab(iTool.getToolShortName(), iTool.getToolIcon(), lView, iTool.getToolTipText(), lIndex);
                lItem.addActionListener(e -> fTabs.setSelectedComponent(lView));
            }
            fToolsMenu.add(lItem);
            if (iTool.getToolMenus() != null) {
                JMenu lMenu = new JMenu(iTool.getToolName());
                for (JComponent lMenuItem : iTool.getToolMenus()) {
                    lMenu.add(lMenuItem);
                }
                fFrame.getJMenuBar().add(lMenu);
            }
            fFrame.setVisible(true);
        });
    }

    private static int orderOf(AbstractTinaToolController iTool) {
        return iTool instanceof ToolOrderHint ? ((ToolOrderHint) iTool).getOrderHint() : Integer.MAX_VALUE;
    }

    @Override
    public void setCurrentDocument(TinaDocument iDocument) {
        super.setCurrentDocument(iDocument);
        if (fFrame != null) {
            SwingUtilities.invokeLater(() -> fFrame.setTitle("APT " + getApplicationVersion() + (iDocument == null ? "" : ": " + iDocument)));
        }
    }

    @Override
    public void setStatusText(String iText) {
        super.setStatusText(iText);
        if (fStatus != null) {
            SwingUtilities.invokeLater(() -> fStatus.setText(iText == null ? " " : iText));
        }
    }
}
