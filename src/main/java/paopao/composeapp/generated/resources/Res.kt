package paopao.composeapp.generated.resources

/** Entry point of the generated Compose resources: one nested object per resource type. */
internal object Res {
  public object drawable

  public object font
}
