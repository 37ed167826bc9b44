/*
 * Three capitalisation styles, used to format and recognise the standard layout folder names.
 */
package org.tmatesoft.translator.sync2;

enum CaseStyle {
    LOWER_CASE,
    UPPER_CASE,
    FIRST_LETTER_UPPER_CASE
}
