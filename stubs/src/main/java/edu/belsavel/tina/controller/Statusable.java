package edu.belsavel.tina.controller;

import edu.belsavel.tina.model.TinaDocument;

/**
 * Stand-in for the desktop proposal editor's tool interfaces (not available here): a plug-in that
 * can tell of an issue with a document, such as results that are out of date.
 */
public interface Statusable {

    /** The issue with the document, or null. */
    StatusIssue getStatusIssue(TinaDocument iDocument);

    /** An issue, told by its text; equal texts are the same issue. */
    public static class StatusIssue {

        private final String fText;

        public StatusIssue(String iText) {
            fText = iText;
        }

        @Override
        public boolean equals(Object iOther) {
            return iOther instanceof StatusIssue && fText.equals(((StatusIssue) iOther).fText);
        }

        @Override
        public int hashCode() {
            return fText.hashCode();
        }

        @Override
        public String toString() {
            return fText;
        }
    }
}
