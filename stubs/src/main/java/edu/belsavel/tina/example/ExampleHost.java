package edu.belsavel.tina.example;

import edu.belsavel.apt.APTServers;
import edu.belsavel.apt.PdfTool;
import edu.belsavel.apt.SubmissionClient;
import edu.belsavel.apt.TextTool;
import edu.belsavel.apt.tracking.AnalyticsTracker;
import edu.belsavel.hst.apt.controller.HstAptController;

import java.io.File;

import javax.swing.SwingUtilities;

/**
 * The example host (part of the editor stand-in): starts the editor with the tool plug-ins of this
 * build and opens a sample proposal as the current document, as the editor does when the user
 * opens one. Usage tracking is on with -Dtina.analytics=true. The argument is the proposal's file
 * (default sample-proposal.apt in the temporary folder); its PDF goes beside it.
 */
public final class ExampleHost {

    private ExampleHost() {
    }

    public static void main(String[] iArgs) throws Exception {
        AnalyticsTracker.enable(Boolean.getBoolean("tina.analytics"));
        AnalyticsTracker.getInstance().start("APT example host");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> AnalyticsTracker.getInstance().stop()));

        File lFile = new File(iArgs.length > 0 ? iArgs[0] : System.getProperty("java.io.tmpdir") + "/sample-proposal.apt");
        // As the editor does: pings the server, so the tools see the on-line state change.
        APTServers.monitorConnection();
        HstAptController lController = new HstAptController();
        lController.addTool(new TextTool());
        lController.addTool(new PdfTool());
        lController.addTool(new SubmissionClient());
        SwingUtilities.invokeAndWait(() -> lController.setCurrentDocument(new ExampleProposal(lFile)));
    }
}
