/* Placeholder for the Dojo library, which a server installs as domino/js/dojo-<version>/: only the loader calls the pages make. */
var dojo = { registerModulePath: function() {}, require: function() {} };
