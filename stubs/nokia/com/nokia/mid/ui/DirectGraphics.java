// Stand-in for the Nokia UI API's DirectGraphics (a device vendor API no registry serves):
// the game only looks it up by name to tell a Nokia phone, so it has no members.
package com.nokia.mid.ui;

public interface DirectGraphics
{
}
