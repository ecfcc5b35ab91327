// Stand-in for ModLauncher's launch environment, which is not served here; this project reads none of it.
package cpw.mods.modlauncher.api;

public interface IEnvironment {
}
