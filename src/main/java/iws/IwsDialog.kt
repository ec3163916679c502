package iws

/** The dialog of the in-app web view (IWS), bound in the presenter modules; nothing asks it for anything yet. */
interface IwsDialog

class DefaultIwsDialog : IwsDialog
