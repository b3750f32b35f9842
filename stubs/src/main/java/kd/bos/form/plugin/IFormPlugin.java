/*
 * Stand-in for the platform's IFormPlugin: a form plug-in (only passed through here).
 */
package kd.bos.form.plugin;

public interface IFormPlugin {
}
