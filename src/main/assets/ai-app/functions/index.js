exports['notes.add'] = async function (args, ctx) {
  var notes = (await ctx.storage.get('notes')) || [];
  notes.push(args.text);
  await ctx.storage.set('notes', notes);
  return notes.length;
};

exports['page.status'] = async function (args, ctx) {
  var response = await ctx.fetch(args.url);
  var text = await response.text();
  return { status: response.status, length: text.length };
};
