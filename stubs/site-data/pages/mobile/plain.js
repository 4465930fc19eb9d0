// A plain script file of the portal's pages: not a component, so it carries no BX-Component header.
var plain = true;
