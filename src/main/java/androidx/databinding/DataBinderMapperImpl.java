package androidx.databinding;

/**
 * The merged mapper that data binding generates for an app, and that DataBindingUtil creates: it
 * joins the app's own mapper, whose dependency mappers the merged mapper collects in turn.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.eltemex.capture.DataBinderMapperImpl());
  }
}
