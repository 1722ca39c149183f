// Placeholder for the OM SDK script.
