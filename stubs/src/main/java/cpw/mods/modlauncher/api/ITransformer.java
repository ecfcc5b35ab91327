// Stand-in for ModLauncher's class transformer type, which is not served here; this project offers none.
package cpw.mods.modlauncher.api;

public interface ITransformer<T> {
}
