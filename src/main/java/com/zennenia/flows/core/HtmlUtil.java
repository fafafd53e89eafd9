/*
 * Turns a list of step frames into an HTML page that shows a collapsible trace table. renderHtml
 * is recursive. The outer call opens the flow container. Each frame becomes one row whose cells
 * come from its name, input, message, output or error trace and duration. A frame with sub-frames
 * gets a nested hidden row, which a non-outer call renders. Cell text goes through taut, which
 * shortens long values behind a hover tooltip, and then through escape. Only the outer call wraps
 * the result in the HEAD styles and the BODY toggle script.
 */
package com.zennenia.flows.core;

import java.util.List;
import java.util.Optional;

final class HtmlUtil {

    /**
     * Cell text longer than 40 characters is shortened. The trim length leaves room for the
     * three-dot marker, so 37 kept characters plus "..." gives 40 visible characters.
     */
    private static final int TD_CONTENT_MAX_LENGTH  = 40;
    private static final int TD_CONTENT_TRIM_LENGTH = TD_CONTENT_MAX_LENGTH - 3;

    /**
     * These class names must match the ones built from cssPrefix plus "row" or "collapsible", such
     * as "error-first-collapsible". hidden-row keeps sub-tables out of view until toggled.
     * tooltiptext becomes visible only while a td-main cell is hovered.
     */
    private static final String HEAD =
        "<html><head>"+
            "<style>\n" +
                ".flow  {overflow: auto;width: 80%;margin-left: auto;margin-right: auto;}\n" +

                ".flow table {" +
                    "border: .5px solid #475947;" +
                    "height: auto;" +
                    "width: 100%;" +
                    "table-layout: fixed;" +
                    "border-collapse: collapse;" +
                    "border-spacing: 1px;" +
                    "text-align: left;" +
                "}\n" +

                ".header {" +
                    "background-color: #919da1;" +
                    "color: #FFFFFF;" +
                    "padding: 5px;" +
                "}\n" +

                ".collapsible {" +
                    "background-color: #94e3a3;" +
                    "color: #075c01;" +
                    "padding: 5px;" +
                    "cursor: pointer;" +
                "}\n" +

                ".first-collapsible {" +
                    "background-color: #94e3a3;" +
                    "color: #075c01;" +
                    "padding: 5px;" +
                    "border-left: 5px ridge #5d9467;" +
                    "cursor: pointer;" +
                "}\n" +

                ".error-collapsible {" +
                    "background-color: #db8f8f;" +
                    "color: #075c01;" +
                    "padding: 5px;" +
                    "cursor: pointer;" +
                "}\n" +

                ".error-first-collapsible {" +
                    "background-color: #db8f8f;" +
                    "color: #075c01;" +
                    "padding: 5px;" +
                    "border-left: 5px ridge #5d9467;" +
                    "cursor: pointer;" +
                "}\n" +

                ".active, .collapsible:hover {background-color: #c6fc03;}\n" +
                ".active, .first-collapsible:hover {background-color: #c6fc03;}\n" +
                ".active, .error-collapsible:hover {background-color: #c6fc03;}\n" +
                ".active, .error-first-collapsible:hover {background-color: #c6fc03;}\n" +

                ".row {" +
                    "background-color: #a1f7b1;" +
                    "color: #075c01;" +
                    "padding: 5px;" +
                "}\n" +

                ".first-row1 {" +
                    "background-color: #a1f7b1;" +
                    "color: #075c01;" +
                    "padding: 5px;" +
                    "border-left: 5px ridge #5d9467;" +
                "}\n" +

                ".first-row {" +
                    "background: linear-gradient(to bottom, #6bc77c 0%, #a1f7b1 100%);" +
                    "color: #075c01;" +
                    "padding: 5px;" +
                    "border-left: 5px ridge #5d9467;" +
                "}\n" +

                ".error-row {" +
                    "background-color: #f7a1a1;" +
                    "color: #075c01;" +
                    "padding: 5px;" +
                "}\n" +

                ".error-first-row {" +
                    "background: linear-gradient(to bottom, #c46868 0%, #f7a1a1 100%);" +
                    "color: #075c01;" +
                    "padding: 5px;" +
                    "border-left: 5px ridge #5d9467;" +
                "}\n" +

                ".hidden-row {display: none;overflow: auto;}\n" +

                ".th-name {border: .5px solid #475947;width: 20%;padding: 5px;}\n" +
                ".th-main {border: .5px solid #475947;width: 35%;padding: 5px;}\n" +
                ".th-time {border: .5px solid #475947;width: 10%;padding: 5px;}\n" +

                ".td-name {" +
                    "border: .5px solid #475947;" +
                    "width: 20%;" +
                    "padding: 5px;" +
                    "white-space: nowrap;" +
                    "overflow: hidden;" +
                    "text-overflow: ellipsis;" +
                "}\n" +

                ".td-main {" +
                    "border: .5px solid #475947;" +
                    "width: 35%;" +
                    "padding: 5px;" +
                    "white-space: nowrap;" +
                    "overflow: hidden;" +
                "}\n" +

                ".td-time {border: .5px solid #475947;width: 10%;padding: 5px;}\n" +

                ".sub-spacing {margin-left: 5px;}\n" +

                ".tooltiptext {" +
                    "visibility: hidden;" +
                    "width: auto;" +
                    "background-color: #fef295;" +
                    "color: #735c00;" +
                    "border-radius: 6px;" +
                    "padding: 5px;" +
                    "white-space: pre-wrap;" +
                    "position: absolute;" +
                    "z-index: 1;" +
                "}\n" +

                ".td-main:hover .tooltiptext {visibility: visible;}" +

            "</style></head><body>";

    /**
     * Emitted at the top of every table, outer and nested, so each sub-table repeats the four
     * column labels.
     */
    private static final String TABLE_HEADER =
        "\n<tr class=\"header\">" +
            "\n<td class=\"header-name\">Name</td>" +
            "\n<td class=\"header-main\">Input</td>" +
            "\n<td class=\"header-main\">Output</td>" +
            "\n<td class=\"header-time\">Duration</td>" +
        "\n</tr>";

    /**
     * The script runs once, after all tables are written, so it reaches every row. Rows whose
     * class ends in "collapsible" switch their next sibling between table-row and none. On the
     * first click the inline display is unset, so the hidden row is shown.
     */
    private static final String BODY = "\n" +
        "<script>\n" +
            "var coll = document.getElementsByTagName(\"tr\");\n" +
            "var i;\n" +
            "for (i = 0; i < coll.length; i++) {\n" +
            "  if (coll[i].className.endsWith(\"collapsible\")) {\n" +
            "    coll[i].addEventListener(\"click\", function() {\n" +
            "      //this.classList.toggle(\"active\");\n" +
            "      var content = this.nextElementSibling;\n" +
            "      if (content.style.display === \"table-row\") {\n" +
            "        content.style.display = \"none\";\n" +
            "      } else {\n" +
            "        content.style.display = \"table-row\";\n" +
            "      }\n" +
            "    });\n" +
            "  }\n" +
            "}\n" +
        "</script>\n" +
        "</body></html>";

    static String renderHtml(List<StepFrame> frames, boolean outer) {
        // An empty list yields nothing. A frame without sub-frames therefore adds no nested row,
        // and an outer call with no frames returns no page at all.
        if (frames.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // The outer call opens the scrollable flow container. A nested call instead opens a hidden
        // row whose single cell spans all four columns and holds the sub-table.
        if (outer) {
            sb.append("\n<div class=\"flow\" role=\"region\" tabindex=\"0\">\n<table>\n<tbody>");
        } else {
            sb.append("\n<tr class=\"hidden-row\">\n<td colspan=\"4\">\n<div class=\"sub-spacing\">" +
                      "\n<table>\n<tbody>");
        }
        sb.append(TABLE_HEADER);
        for (StepFrame frame: frames) {
            // Only frames with children get a collapsible class, so only their rows receive the
            // click handler.
            if (frame.subFrames().isEmpty()) {
                sb.append("\n<tr class=\"").append(cssPrefix(frame)).append("row\">");
            } else {
                sb.append("\n<tr class=\"").append(cssPrefix(frame)).append("collapsible\">");
            }
            sb
                .append("\n<td class=\"").append("td-name\">").append(escape(frame.name())).append("</td>");
            // A negative duration leaves out the duration cell, so the remaining cells widen to
            // keep four columns. The row becomes either name plus one cell spanning three, or
            // name, input and an output cell spanning two.
            if (frame.duration() < 0) {
                // A message with no output is shown alone, in place of both input and output.
                if (frame.msg() != null && frame.output() == null) {
                    sb
                        .append("\n<td class=\"").append("td-main\" colspan=\"3\">")
                            .append(taut(frame.msg())).append("</td>");

                } else {
                    // Input falls back to the message when absent, and an error trace takes
                    // precedence over the output.
                    sb
                        .append("\n<td class=\"").append("td-main\">")
                            .append(taut(Optional.ofNullable(frame.input()).orElse(frame.msg())))
                        .append("</td>");
                    sb
                        .append("\n<td class=\"").append("td-main\" colspan=\"2\">")
                            .append(taut(Optional.ofNullable(frame.errorTraceString()).orElse(frame.output())))
                        .append("</td>");
                }
            } else {
                // With a duration present, a message-only cell spans two columns, so the time cell
                // still lands in the fourth column.
                if (frame.msg() != null && frame.output() == null) {
                    sb
                        .append("\n<td class=\"").append("td-main\" colspan=\"2\">")
                            .append(taut(frame.msg())).append("</td>");

                } else {
                    sb
                        .append("\n<td class=\"").append("td-main\">")
                            .append(taut(Optional.ofNullable(frame.input()).orElse(frame.msg())))
                        .append("</td>");
                    sb
                        .append("\n<td class=\"").append("td-main\">")
                            .append(taut(Optional.ofNullable(frame.errorTraceString()).orElse(frame.output())))
                        .append("</td>");
                }
                sb
                    .append("\n<td class=\"").append("td-time\">").append(frame.formattedDuration()).append("</td>");
            }
            // The nested hidden row is appended before this row's closing tag. An HTML parser ends
            // the open row when a new tr starts, which makes the hidden row the next sibling that
            // the script toggles.
            sb.append(renderHtml(frame.subFrames(), false));
            sb.append("\n</tr>");
        }
        if (outer) {
            sb.append("\n</tbody>\n</table>\n</div>");
        } else {
            sb.append("\n</tbody>\n</table>\n</div>\n</td>\n</tr>");
        }
        // Only the outer call adds HEAD and BODY, so the styles and script appear once per page.
        return outer ? HEAD + sb + BODY : sb.toString();
    }

    private static String cssPrefix(StepFrame frame) {
        // Picks one of four prefixes: error first, error, first, or none. Combined with "row" or
        // "collapsible", each result matches a class defined in HEAD.
        return frame.isError() ? frame.isFirst() ? "error-first-" : "error-" : frame.isFirst() ? "first-" : "";
    }

    private static String taut(String str) {
        String res;
        // A null value is displayed as the text null.
        if (str == null) {
            res = "null";
        } else if (str.length() > TD_CONTENT_MAX_LENGTH) {
            res =
                    escape(str.substring(0, TD_CONTENT_TRIM_LENGTH)) +
                    "...<span class=\"tooltiptext\">" +
                    escape(str) +
                    "</span>";
        } else {
            res = escape(str);
        }
        return res;
    }

    // Escapes HTML special characters so frame content is rendered as text
    private static String escape(String str) {
        // A null name passes through here, and StringBuilder.append then writes it as the text
        // null.
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length());
        // Each of the five HTML-special characters is replaced by its entity, and every other
        // character is copied unchanged.
        for (char c : str.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
