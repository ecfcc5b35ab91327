/*
 * Declares the mod entry class for id slothfullllll, with no members.
 */
package com.wellevo.slothfullllll;

import net.minecraftforge.fml.common.Mod;

@Mod("slothfullllll")
public final class Slothfullllll {
}
