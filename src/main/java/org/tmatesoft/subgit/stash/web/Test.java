/*
 * Declares an empty class with no members or behavior.
 */
package org.tmatesoft.subgit.stash.web;

public class Test {
}
